package SK.almevik.dwarf.mail.smtp;

import SK.almevik.dwarf.mail.TestServer;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of issue 4 through the SMTP server as conf/mail.xml wires it.
 */
public class SMTPJobsTest {

    private TestServer ts;

    @After
    public void tearDown() {
        if (ts != null) ts.stop();
    }

    @Test
    public void messageIsQueuedAndDelivered() throws Exception {
        ts = new TestServer();
        String reply = Client.send(ts.smtpPort, "bob@example.com", "alice@example.com", "From: bob@example.com\r\nDate: Thu, 17 Dec 2026 18:00:00 +0000\r\nSubject: hi\r\n\r\n..leading dot\r\nbody");
        assertTrue(reply, reply.startsWith("250 2.6.0 Message queued as "));
        List inbox = Client.inbox(ts.root, "alice@example.com", 1);
        assertEquals(1, inbox.size());
        String msg = (String) inbox.get(0);
        assertTrue(msg, msg.startsWith("Received: from test "));
        assertTrue(msg, msg.endsWith("Subject: hi\r\n\r\n.leading dot\r\nbody\r\n"));
        assertEquals("Mail queue is empty\n", ts.console("queue list").replace("\r", ""));
    }
}
