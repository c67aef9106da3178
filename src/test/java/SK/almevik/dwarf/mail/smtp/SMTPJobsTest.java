/*
 * Runs one test server, built from the default configuration with some text swapped in, and drives
 * it through a socket client, the console and mailbox reads. Each test sends mail with Client.send
 * or issues SMTP commands one by one. It then polls INBOX contents or the queue listing until the
 * expected state shows, since delivery runs in the background. The static write and idle helpers
 * are shared with the other SMTP tests. tearDown stops the server unless a test has stopped it and
 * cleared ts.
 */
package SK.almevik.dwarf.mail.smtp;

import SK.almevik.dwarf.mail.TestServer;
import SK.almevik.dwarf.main.Main;
import SK.almevik.dwarf.main.MainServer;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Test;

/**
 * Queueing and delivery, aliases, forwarding and auto-reply, notifications, authentication,
 * relaying, STARTTLS and the spool, through the SMTP server as conf/mail.xml wires it.
 */
public class SMTPJobsTest {

    /**
     * Opening tag of the parameters service; appending attributes to it in a replacement sets SMTP
     * parameters.
     */
    private static final String PARAMS = "<service name=\"parameters\" class=\"SK.almevik.dwarf.mail.smtp.SMTPParameters\">";

    private TestServer ts;

    @After
    public void tearDown() {
        if (ts != null) ts.stop();
    }

    /**
     * Creates missing parent directories, then overwrites the file with the text in the platform
     * default charset.
     */
    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    /** Waits until the queue of the server is empty. */
    static void idle(TestServer ts) throws Exception {
        // Up to 100 polls at 100 ms; on timeout it returns quietly and leaves the caller's own
        // assertion to fail.
        for (int t = 0; t < 100 && !ts.console("queue list").startsWith("Mail queue is empty"); t++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void messageIsQueuedAndDelivered() throws Exception {
        ts = new TestServer();
        // The line ..leading dot is the dot-stuffed form of a body line that starts with one dot.
        String reply = Client.send(ts.smtpPort, "bob@example.com", "ann@example.com", "Subject: hi\r\n\r\n..leading dot\r\nbody");
        assertTrue(reply, reply.startsWith("250 2.6.0 Message queued as "));
        List inbox = Client.inbox(ts.root, "ann@example.com", 1);
        assertEquals(1, inbox.size());
        String msg = (String) inbox.get(0);
        assertTrue(msg, msg.startsWith("Received: from test "));
        // The stored copy has the stuffing removed and ends with the CRLF that came before the
        // final dot.
        assertTrue(msg, msg.endsWith("Subject: hi\r\n\r\n.leading dot\r\nbody\r\n"));
        idle(ts);
        // The console may end lines with CR LF, which are stripped before comparing.
        assertEquals("Mail queue is empty\n", ts.console("queue list").replace("\r", ""));
    }

    @Test
    public void aliasDeliversToItsTargetsAndReloads() throws Exception {
        File aliases = File.createTempFile("aliases", null);
        aliases.deleteOnExit();
        // Unqualified targets such as al get the local domain.
        write(aliases, "# test\nteam: al, bo@example.com\n");
        // The temporary file takes the place of the configured alias path.
        ts = new TestServer("value=\"conf/aliases\"", "value=\"" + aliases + "\"");
        Client.send(ts.smtpPort, "dave@example.com", "team@example.com", "Subject: team");
        assertEquals(1, Client.inbox(ts.root, "al@example.com", 1).size());
        assertEquals(1, Client.inbox(ts.root, "bo@example.com", 1).size());
        // The rewritten file has no effect until the console reloads the host; an unknown host
        // name is reported as not found.
        write(aliases, "team: ca\n");
        assertTrue(ts.console("reload example.com").contains("reloaded"));
        assertTrue(ts.console("reload nosuch").contains("Host not found"));
        Client.send(ts.smtpPort, "dave@example.com", "team@example.com", "Subject: team");
        assertEquals(1, Client.inbox(ts.root, "ca@example.com", 1).size());
        idle(ts);
        // After the queue is idle, al still has only the first message, so the second one followed
        // the reloaded alias.
        assertEquals(1, Client.inbox(ts.root, "al@example.com", 0).size());
    }

    @Test
    public void forwardSendsOnAndAutoReplyAnswersOnce() throws Exception {
        ts = new TestServer();
        // A .forward file in the user's mail directory sends that user's mail on, and a .autoreply
        // file makes the server answer senders.
        write(new File(ts.dir, "mail/fa/.forward"), "fc@example.com\n");
        write(new File(ts.dir, "mail/fb/.autoreply"), "I am away.\n");
        Client.send(ts.smtpPort, "fd@example.com", "fa@example.com", "Subject: fwd");
        Client.send(ts.smtpPort, "fd@example.com", "fb@example.com", "Subject: one\r\nMessage-Id: <1@test>");
        Client.send(ts.smtpPort, "fd@example.com", "fb@example.com", "Subject: two");
        assertEquals(1, Client.inbox(ts.root, "fc@example.com", 1).size());
        // The autoreply user still keeps both messages.
        assertEquals(2, Client.inbox(ts.root, "fb@example.com", 2).size());
        // The first read waits for a reply to arrive; reading again once the queue is idle shows
        // only one, so the second message from the same sender got no answer.
        List replies = Client.inbox(ts.root, "fd@example.com", 1);
        idle(ts);
        replies = Client.inbox(ts.root, "fd@example.com", 0);
        assertEquals(1, replies.size());
        String reply = (String) replies.get(0);
        assertTrue(reply, reply.contains("Subject: Auto: one") && reply.contains("In-Reply-To: <1@test>") && reply.contains("I am away."));
        // Forwarding left nothing in the forwarding user's own mailbox.
        assertEquals(0, Client.inbox(ts.root, "fa@example.com", 0).size());
    }

    @Test
    public void undeliverableRecipientBringsNotification() throws Exception {
        // autoCreate is turned off and the agent server becomes a generic one, so delivery needs
        // an existing mailbox directory.
        String store = "class=\"SK.almevik.dwarf.mail.store.SyncFileMailStore\">";
        // without the agents: the list could not make its mailbox
        ts = new TestServer(store, store + "<attribute name=\"autoCreate\" value=\"false\"/>",
                "class=\"SK.almevik.dwarf.mail.smtp.proc.MailAgentServer\">", "class=\"SK.almevik.dwarf.GenericServer\">");
        // Only the sender's directory is made, so the notice can be stored while the recipient has
        // no mailbox.
        new File(ts.dir, "mail/ds").mkdirs();
        Client.send(ts.smtpPort, "ds@example.com", "nobody@example.com", "Subject: lost");
        String dsn = (String) Client.inbox(ts.root, "ds@example.com", 1).get(0);
        assertTrue(dsn, dsn.contains("From: Mail Delivery Subsystem <postmaster@example.com>"));
        assertTrue(dsn, dsn.contains("multipart/report; report-type=delivery-status"));
        // The per-recipient part reports failed with 5.1.1, and the original is attached as
        // message/rfc822.
        assertTrue(dsn, dsn.contains("Final-Recipient: rfc822; nobody@example.com\r\nAction: failed\r\nStatus: 5.1.1"));
        assertTrue(dsn, dsn.contains("Content-Type: message/rfc822") && dsn.contains("Subject: lost"));
    }

    @Test
    public void authenticationRelayAndErrorPaths() throws Exception {
        ts = new TestServer("\"127.0.0.0/8\"", "\"\"", PARAMS, PARAMS + "<attribute name=\"authClients\" value=\"127.0.0.1\"/>"
                + "<attribute name=\"loginDelay\" value=\"0\"/><attribute name=\"rejectFrom\" value=\"@spam.test\"/>"
                + "<attribute name=\"rejectTo\" value=\"nobody@example.com\"/>");
        Client c = new Client(ts.smtpPort);
        String ehlo = c.cmd("EHLO test");
        // Without a key store, EHLO offers AUTH and SIZE but not STARTTLS.
        assertTrue(ehlo, ehlo.contains("250-AUTH LOGIN PLAIN") && ehlo.contains("250-SIZE 10485760") && !ehlo.contains("STARTTLS"));
        // RCPT and DATA before MAIL are out of sequence and get 503.
        assertTrue(c.cmd("RCPT TO:<bob@example.com>").startsWith("503 "));
        assertTrue(c.cmd("DATA").startsWith("503 "));
        // MAIL is refused until the client has authenticated.
        assertTrue(c.cmd("MAIL FROM:<alice@example.com>").startsWith("530 5.7.1 "));
        // AUTH PLAIN sends an empty authorization id, the user and the password separated by NUL
        // bytes, base64-encoded.
        assertTrue(c.cmd("AUTH PLAIN " + b64("\0alice\0wrong")).startsWith("535 "));
        assertTrue(c.cmd("AUTH PLAIN " + b64("\0alice\0secret")).startsWith("235 "));
        // a refused sender opens no transaction
        assertTrue(c.cmd("MAIL FROM:<alice>").startsWith("501 5.1.7 Sender address without domain"));
        assertTrue(c.cmd("MAIL FROM:<x@spam.test>").startsWith("501 5.7.1 "));
        assertTrue(c.cmd("RCPT TO:<bob@example.com>").startsWith("503 "));
        // A declared SIZE above the advertised limit is refused with 552.
        assertTrue(c.cmd("MAIL FROM:<alice@example.com> SIZE=20000000").startsWith("552 5.3.4 "));
        assertTrue(c.cmd("MAIL FROM:<alice@example.com>").startsWith("250 "));
        // A domain not served here is refused as relaying even after authentication.
        assertTrue(c.cmd("RCPT TO:<bob@other.test>").startsWith("550 5.7.1 bob@other.test... Relaying denied"));
        // This recipient matches the rejectTo parameter.
        assertTrue(c.cmd("RCPT TO:<nobody@example.com>").startsWith("501 5.7.1 "));
        // The refused recipients above did not count, so the 100 accepted here fill the limit and
        // the 101st gets 452.
        for (int i = 0; i < 100; i++) {
            assertTrue(c.cmd("RCPT TO:<u" + i + "@example.com>").startsWith("250 "));
        }
        assertTrue(c.cmd("RCPT TO:<u100@example.com>").startsWith("452 4.5.3 Too many recipients"));
        assertTrue(c.cmd("FOO").startsWith("500 5.5.1 Unknown command"));
        c.close();
        // A second connection tests AUTH LOGIN, where the user and the password go on separate
        // base64 lines, each after a 334 prompt.
        c = new Client(ts.smtpPort);
        c.cmd("EHLO test");
        assertTrue(c.cmd("AUTH LOGIN").startsWith("334 "));
        assertTrue(c.cmd(b64("bob")).startsWith("334 "));
        assertTrue(c.cmd(b64("secret")).startsWith("235 "));
        c.close();
    }

    private static String b64(String s) {
        // Uses the platform default charset; the strings passed here are ASCII.
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    @Test
    public void startTlsUpgradesTheSession() throws Exception {
        File ks = TestServer.keyStore();
        // Setting a key store and its password makes the server offer STARTTLS.
        ts = new TestServer(PARAMS, "<attribute name=\"keyStore\" value=\"" + ks + "\"/>"
                + "<attribute name=\"keyStorePassword\" value=\"changeit\"/>" + PARAMS);
        Client c = new Client(ts.smtpPort);
        assertTrue(c.cmd("EHLO test").contains("250-STARTTLS"));
        assertTrue(c.cmd("STARTTLS").startsWith("220 "));
        // The plain socket is wrapped in TLS, and a new Client is built on it because the old
        // reader and writer use the plain streams.
        SSLSocket ssl = TestServer.tls(c.socket);
        c = new Client(ssl);
        // After the upgrade STARTTLS is no longer offered.
        assertFalse(c.cmd("EHLO test").contains("STARTTLS"));
        assertTrue(c.cmd("MAIL FROM:<alice@example.com>").startsWith("250 "));
        c.close();
    }

    @Test
    public void spooledMessageIsDeliveredAfterRestart() throws Exception {
        ts = new TestServer();
        // Started and stopped only to create the server directory, whose spool then receives the
        // message.
        ts.stop();
        FileSMTPMessage msg = new FileSMTPMessage(new File(ts.dir, "spool"));
        msg.setFrom("bob@example.com");
        msg.addRecipient(new Recipient("rs@example.com"));
        msg.setContent(new ByteArrayInputStream("Subject: left\r\nDate: Thu, 17 Dec 2026 18:00:00 +0000\r\nFrom: bob@example.com\r\n\r\nbody\r\n".getBytes()));
        msg.store();
        // A new server from the same mail.xml finds the spooled message and delivers it.
        MainServer root = Main.start(new File(ts.dir, "mail.xml"));
        try {
            String text = (String) Client.inbox(root, "rs@example.com", 1).get(0);
            // The stored text begins with the spooled headers, with no Received line added in
            // front.
            assertTrue(text, text.startsWith("Subject: left"));
        } finally {
            root.stop();
            // ts is cleared because its server is already stopped; root is stopped here instead.
            ts = null;
        }
    }
}
