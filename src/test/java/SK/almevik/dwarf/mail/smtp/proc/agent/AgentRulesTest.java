/*
 * Checks the rejections of MessageSyntax and the subscribers-file handling of FileListServer
 * without running a server. The syntax helper wraps given text in a proxied message, preprocesses
 * it for one recipient, and reads the status and text off that recipient's most recent delivery.
 * The subscribersFile test writes a list through one FileListServer and reads it back through new
 * instances built over the same file. It then checks the errors raised when no file is set and
 * when the file has the wrong format.
 */
package SK.almevik.dwarf.mail.smtp.proc.agent;

import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.mime.StreamMimePart;
import SK.almevik.dwarf.mail.mime.StreamSource;
import SK.almevik.dwarf.mail.smtp.Recipient;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentMessage;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/**
 * The rules of the syntax check and of the subscribers file, without a server.
 */
public class AgentRulesTest {

    /** Runs MessageSyntax (body checked, at most 2 hops); the status and text it fails with, or null. */
    private static String syntax(String text) throws Exception {
        MessageSyntax agent = new MessageSyntax("syntax");
        agent.setCheckBody(true);
        agent.setMaxMessageHops(2);
        // ISO8859_1 gives one byte per char, so the reported message size equals the text length.
        byte[] data = text.getBytes("ISO8859_1");
        // getMimePart yields a fresh stream on each call, getMessageSize yields the byte count,
        // and every other method yields the string id.
        MailAgentMessage msg = (MailAgentMessage) Proxy.newProxyInstance(AgentRulesTest.class.getClassLoader(),
            new Class[] { MailAgentMessage.class }, (p, m, a) -> m.getName().equals("getMimePart")
                ? new StreamMimePart(new StreamSource(new ByteArrayInputStream(data)))
                : m.getName().equals("getMessageSize") ? (Object) Long.valueOf(data.length) : "id");
        Recipient r = new Recipient("bob@example.com");
        agent.preprocess(msg, Collections.singleton(r));
        // preprocess finishes the recipient only when it rejects the message, so null means the
        // text passed every check.
        return r.isFinished() ? r.getRecentDelivery().getStatus() + " " + r.getRecentDelivery().getMessage() : null;
    }

    @Test
    public void syntaxRules() throws Exception {
        String ok = "Date: Thu, 17 Dec 2026 18:00:00 +0000\r\nFrom: Alice <alice@example.com>\r\n";
        // Two Received headers reach but do not pass the limit of 2, and a To list mixing bare and
        // named addresses is accepted.
        assertNull(syntax(ok + "Received: a\r\nReceived: b\r\nTo: bob@example.com, Carol <carol@example.com>\r\n\r\nx"));
        assertEquals("5.7.7 Malformed header (missing From)", syntax("Date: Thu, 17 Dec 2026 18:00:00 +0000\r\n\r\nx"));
        assertEquals("5.7.7 Malformed header (invalid Cc address)", syntax(ok + "Cc: <bob@example.com\r\n\r\nx"));
        // A third Received header goes over the two-hop limit and gives the 5.4.6 status instead
        // of 5.7.7.
        assertEquals("5.4.6 Number of message hops reached fixed limit", syntax(ok + "Received: a\r\nReceived: b\r\nReceived: c\r\n\r\nx"));
        assertEquals("5.7.7 Malformed header (MIME violation): Invalid header on line 2", syntax(ok + "no colon\r\n\r\nx"));
        assertEquals("5.7.7 Malformed body (MIME violation): MIME boundary parameter not found",
            syntax(ok + "Content-Type: multipart/mixed\r\n\r\nx"));
        String multi = ok + "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\n";
        assertNull(syntax(multi + "Content-Type: text/plain\r\n\r\nx\r\n--b--\r\n"));
        assertEquals("5.7.7 Malformed body (MIME violation): Invalid header on line 0", syntax(multi + "no colon\r\n\r\nx\r\n--b--\r\n"));
    }

    /**
     * Builds a list named dev in example.com over file and initialises it with no server; each
     * call reads the file anew.
     */
    private static FileListServer list(File file) throws Exception {
        FileListServer list = new FileListServer("dev");
        list.setName("dev");
        list.setDomain("example.com");
        list.setPassword("changeit");
        list.setSubscribersFile(file);
        list.init((SK.almevik.dwarf.Server) null);
        return list;
    }

    @Test
    public void subscribersFile() throws Exception {
        File dir = Files.createTempDirectory("list").toFile();
        // Neither the file nor its lists directory exists yet; getSubscriber then finds nothing,
        // and the first addSubscriber creates the file.
        File file = new File(dir, "lists/dev.subscribers");
        FileListServer list = list(file);
        assertNull(list.getSubscriber("jane@example.com"));
        list.addSubscriber(new ListServer.Subscriber("Jane@Example.com", "Jane Doe", null));
        list.addSubscriber(new ListServer.Subscriber("joe@example.com", "Joe", null));
        // kept in the file, found whatever the case of the address
        list = list(file);
        // Each subscriber prints as a mark, minus while inactive and plus once active, then the
        // address in its stored case and the name.
        assertEquals("[- <Jane@Example.com> Jane Doe, - <joe@example.com> Joe]", list.getSubscribers().toString());
        ListServer.Subscriber jane = list.getSubscriber("JANE@example.com");
        jane.setActive(true);
        list.updateSubscriber(jane);
        // updateSubscriber and removeSubscriber write the change back to the file, which the fresh
        // list read next confirms.
        list.removeSubscriber(list.getSubscriber("joe@example.com"));
        assertEquals("[+ <Jane@Example.com> Jane Doe]", list(file).getSubscribers().toString());
        // no file set, or a file that is not a subscribers file
        list.setSubscribersFile(null);
        try {
            list.init((SK.almevik.dwarf.Server) null);
            fail();
        } catch (ServiceException e) {
            assertEquals("No subscribers file defined", e.getMessage());
        }
        // A bare address line is not in the subscribers format, so reading the file fails with an
        // error naming it.
        FileWriter w = new FileWriter(file);
        w.write("jane@example.com");
        w.close();
        try {
            list(file);
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage().startsWith("Error while reading "));
        }
    }
}
