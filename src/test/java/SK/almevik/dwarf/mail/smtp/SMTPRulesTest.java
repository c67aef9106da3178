/*
 * Tests single rules of the SMTP code, mostly by calling its classes directly. These are the
 * end-of-data stream, alias files, alias and .forward expansion with notify settings, when a
 * recipient gets a notice, and reply parsing. Two tests run a full test server with a subclass
 * swapped into the configuration. One records the arguments of each queue run, and the other
 * installs a preprocessing agent that always throws. The add and reply helpers turn one input into
 * the recipients or the reply text that the assertions compare.
 */
package SK.almevik.dwarf.mail.smtp;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.TestServer;
import SK.almevik.dwarf.mail.smtp.proc.MailAgent;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentMessage;
import SK.almevik.dwarf.mail.smtp.proc.Preprocessing;
import SK.almevik.dwarf.mail.utils.MessageInputStream;
import SK.almevik.dwarf.utils.io.SafeLineReader;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the SMTP server rests on: the DATA stream, alias files, alias expansion with the notify
 * rules of SMTPMessage.addRecipient, notices, reply parsing and failing mail agents.
 */
public class SMTPRulesTest {

    private TestServer ts;

    @After
    public void tearDown() {
        if (ts != null) ts.stop();
    }

    /**
     * Reads byte by byte to the end and decodes as ISO-8859-1, so each byte becomes one char.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) out.write(b);
        return out.toString("ISO8859_1");
    }

    @Test
    public void messageInputStreamEndsAtDotAndUnstuffs() throws Exception {
        // The lone dot ends the message, .c loses its dot like ..b, and the bytes after the end
        // stay unread in raw.
        InputStream raw = new ByteArrayInputStream("a\r\n..b\r\n.c\r\n.\r\nNEXT".getBytes());
        assertEquals("a\r\n.b\r\nc\r\n", read(new MessageInputStream(raw)));
        assertEquals("NEXT", read(raw));
        // Lines ending in a bare LF also end at the dot line.
        assertEquals("x\n", read(new MessageInputStream(new ByteArrayInputStream("x\n.\n".getBytes()))));
        try {
            // A stream that ends without the dot line throws IOException.
            read(new MessageInputStream(new ByteArrayInputStream("cut\r\n".getBytes())));
            fail();
        } catch (IOException e) {
        }
    }

    @Test
    public void aliasFileIsRead() throws Exception {
        File file = File.createTempFile("aliases", null);
        file.deleteOnExit();
        // Covers comments, a blank line, comma and tab separators and a trailing comment; lookups
        // ignore the case of the name.
        SMTPJobsTest.write(file, "# comment\n\nTeam: a, b@x.test\tc # trailing\nsolo:d\n");
        FileSMTPHost host = new FileSMTPHost("h");
        host.setAliasFile(file);
        host.reload();
        assertArrayEquals(new String[] { "a", "b@x.test", "c" }, host.expandAlias("team"));
        assertArrayEquals(new String[] { "d" }, host.expandAlias("SOLO"));
        // An unknown name gives null, not an empty array.
        assertNull(host.expandAlias("other"));
        // A line with no colon makes reload fail, with the line in the message.
        SMTPJobsTest.write(file, "no colon\n");
        try {
            host.reload();
            fail();
        } catch (MailException e) {
            assertTrue(e.getMessage().contains("no colon"));
        }
        // A missing file also makes reload fail.
        file.delete();
        try {
            host.reload();
            fail();
        } catch (MailException e) {
        }
    }

    /**
     * Adds one recipient with the given notify value, plus everything expandAlias yields for it,
     * to a new message, then maps the message's recipients by address.
     */
    private Map add(SMTPServer server, String address, String notify) throws Exception {
        SMTPMessage msg = server.getMessageInstance();
        Recipient r = new Recipient(address);
        r.setNotify(notify);
        msg.addRecipient(r, server.expandAlias(msg, r));
        Map map = new HashMap();
        for (Iterator it = msg.getRecipients().iterator(); it.hasNext();) {
            Recipient x = (Recipient) it.next();
            map.put(x.getAddress(), x);
        }
        return map;
    }

    @Test
    public void aliasExpansionAndNotifyRules() throws Exception {
        File file = File.createTempFile("aliases", null);
        file.deleteOnExit();
        SMTPJobsTest.write(file, "list: a1, a2, ext@remote.test\nsolo: s1\nloop1: loop2\nloop2: loop1\nnest: solo, a3\n");
        ts = new TestServer("value=\"conf/aliases\"", "value=\"" + file + "\"");
        SMTPJobsTest.write(new File(ts.dir, "mail/fw/.forward"), "x1\n\nx2@remote.test\n");
        SMTPServer server = Client.smtp(ts.root);

        Map m = add(server, "list@example.com", "SUCCESS,FAILURE");
        // The list itself, two local targets and one remote target make 4 recipients.
        assertEquals(4, m.size());
        // The alias stays as a recipient in EXPANDED state, while the remote target stays NEW.
        assertEquals(Recipient.EXPANDED, ((Recipient) m.get("list@example.com")).getState());
        Recipient a1 = (Recipient) m.get("a1@example.com");
        // SUCCESS,FAILURE on the list becomes FAILURE on each member, which records the alias and
        // an ORCPT of rfc822 plus the alias.
        assertEquals("FAILURE", a1.getNotify());
        assertEquals("list@example.com", a1.getAlias());
        assertEquals("rfc822;list@example.com", a1.getORcpt());
        assertEquals(Recipient.NEW, ((Recipient) m.get("ext@remote.test")).getState());
        // Pairs of list notify and resulting member notify: SUCCESS alone becomes NEVER, SUCCESS
        // is dropped from the others, and null stays null.
        String[][] notify = { { "SUCCESS", "NEVER" }, { "DELAY,SUCCESS", "DELAY" }, { "SUCCESS,DELAY,FAILURE", "DELAY,FAILURE" }, { null, null } };
        for (int i = 0; i < notify.length; i++) {
            assertEquals(notify[i][1], ((Recipient) add(server, "list@example.com", notify[i][0]).get("a2@example.com")).getNotify());
        }
        m = add(server, "solo@example.com", null);
        // With one target the alias address leaves no entry; only s1 remains, with solo as its
        // alias.
        assertEquals("[s1@example.com]", m.keySet().toString());
        assertEquals("solo@example.com", ((Recipient) m.get("s1@example.com")).getAlias());
        // nest stays with a3 and s1, while solo, expanded inside it, leaves no entry.
        assertEquals("[a3@example.com, nest@example.com, s1@example.com]", new java.util.TreeSet(add(server, "nest@example.com", null).keySet()).toString());
        // Two aliases naming each other leave only the address first given.
        assertEquals("[loop1@example.com]", add(server, "loop1@example.com", null).keySet().toString());
        assertEquals("[plain@example.com]", add(server, "plain@example.com", null).keySet().toString());
        // x1 gets the local domain, the blank line is skipped, and fw itself stays in the set.
        assertEquals("[fw@example.com, x1@example.com, x2@remote.test]", new java.util.TreeSet(add(server, "fw@example.com", null).keySet()).toString());
    }

    @Test
    public void noticesFollowStateAndNotify() throws Exception {
        // Each case is notify value, final state and whether a notice is wanted. Failures and
        // rejections give one by default or with FAILURE, and NEVER or SUCCESS alone suppress it.
        // Delivery with default notify gives none, relaying with SUCCESS gives one, and EXPANDED
        // gives none.
        Object[][] cases = { { null, Recipient.FAILED, true }, { "FAILURE", Recipient.REJECTED, true }, { "NEVER", Recipient.FAILED, false },
                { "SUCCESS", Recipient.FAILED, false }, { null, Recipient.DELIVERED, false }, { "SUCCESS", Recipient.RELAYED, true },
                { "SUCCESS,FAILURE", Recipient.EXPANDED, false } };
        for (int i = 0; i < cases.length; i++) {
            Recipient r = new Recipient("n@example.com");
            r.setNotify((String) cases[i][0]);
            r.finish(((Integer) cases[i][1]).intValue(), "x", "x");
            assertEquals("case " + i, cases[i][2], Boolean.valueOf(SMTPServer.wantsNotice(r)));
        }
    }

    private static String reply(String text) throws IOException {
        // Reads the text through a SafeLineReader capped at the SMTP reply line length and returns
        // what readReply makes of it.
        return SMTPServer.readReply(new SafeLineReader(new ByteArrayInputStream(text.getBytes()), true,
                SMTPConstants.SMTP_MAX_REPLY_LINE_LENGTH, "ISO8859_1"));
    }

    @Test
    public void repliesAreParsed() throws Exception {
        // Line texts are joined with spaces under the final code, and text after the last line is
        // not part of the result.
        assertEquals("250 a b c", reply("250-a\r\n250-b\r\n250 c\r\nnext"));
        // The enhanced code repeated on each line appears once.
        assertEquals("550 5.1.1 no such user", reply("550-5.1.1 no such\r\n550 5.1.1 user\r\n"));
        assertEquals("354", reply("354\r\n"));
        // Each must throw: a line without a code, a continuation with no final line, empty input,
        // and a 600-character text over the length limit.
        String[] bad = { "hello\r\n", "250-a\r\n", "", "250 " + new String(new char[600]).replace('\0', 'x') + "\r\n" };
        for (int i = 0; i < bad.length; i++) {
            try {
                reply(bad[i]);
                fail(bad[i]);
            } catch (IOException e) {
            }
        }
    }

    /** An SMTP server that keeps the node and force of each queue run. */
    public static class Recording extends SMTPServer {
        /**
         * Static so the test can read it outside the server; cleared at the start of the test.
         */
        static StringBuffer runs = new StringBuffer();

        public Recording(String name) {
            super(name);
        }

        public void runQueue(String node, boolean force) {
            // Records the call before running the queue as usual.
            runs.append(node).append(force ? " force\n" : " noforce\n");
            super.runQueue(node, force);
        }
    }

    @Test
    public void queueRunFollowsItsUsage() throws Exception {
        // The SMTP server class in the configuration becomes Recording.
        ts = new TestServer("\"SK.almevik.dwarf.mail.smtp.SMTPServer\"", "\"" + Recording.class.getName() + "\"");
        Recording.runs.setLength(0);
        ts.console("queue run noforce example.org");
        ts.console("queue run example.org");
        ts.console("queue run noforce");
        // noforce gives a run without force, and no node means all nodes, recorded as #all.
        assertEquals("example.org noforce\nexample.org force\n#all noforce\n", Recording.runs.toString());
    }

    /** A preprocessing agent that always fails. */
    public static class Failing extends MailAgent implements Preprocessing {
        public Failing(String name) {
            super(name);
        }

        protected void preprocess(MailAgentMessage message, Collection rcpts) throws IOException {
            // Throws for every message, so only the required setting decides the outcome.
            throw new IOException("boom");
        }
    }

    private TestServer withFailingAgent(boolean required) throws Exception {
        // Nests the failing agent inside the agents service, with required set as given.
        return new TestServer("<service name=\"agents\" class=\"SK.almevik.dwarf.mail.smtp.proc.MailAgentServer\">",
                "<service name=\"agents\" class=\"SK.almevik.dwarf.mail.smtp.proc.MailAgentServer\">"
                + "<service name=\"failing\" class=\"" + Failing.class.getName() + "\">"
                + "<attribute name=\"required\" value=\"" + required + "\"/></service>");
    }

    @Test
    public void failingRequiredAgentDefersAndOptionalIsSkipped() throws Exception {
        ts = withFailingAgent(true);
        Client.send(ts.smtpPort, "ag@example.com", "ag1@example.com", "Subject: a");
        String list = "";
        for (int t = 0; t < 100 && !list.contains("DEFERRED"); t++) {
            Thread.sleep(100);
            list = ts.console("queue list details");
        }
        // A failing required agent defers the recipient with 4.3.0 under the #process node, and
        // nothing is delivered.
        assertTrue(list, list.contains("DEFERRED  ag1@example.com") && list.contains("4.3.0 Mail agent failing failed [node #process]"));
        assertEquals(0, Client.inbox(ts.root, "ag1@example.com", 0).size());
        ts.stop();
        // With required false the failing agent is skipped and delivery goes ahead.
        ts = withFailingAgent(false);
        Client.send(ts.smtpPort, "ag@example.com", "ag2@example.com", "Subject: b");
        assertEquals(1, Client.inbox(ts.root, "ag2@example.com", 1).size());
    }
}
