package SK.almevik.dwarf.mail.smtp;

import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.mail.TestServer;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentServer;
import SK.almevik.dwarf.mail.smtp.proc.agent.NOD32Antivir;
import SK.almevik.dwarf.utils.cache.Pool;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The mail agents (syntax check, antivirus, mailing list, console commands by mail) and the
 * console mail command, through the server as conf/mail.xml wires them.
 */
public class AgentJobsTest {

    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    private TestServer ts;
    private Set taken = new HashSet();

    @Before
    public void setUp() throws Exception {
        ts = new TestServer();
    }

    @After
    public void tearDown() {
        ts.stop();
    }

    /** Sends a message with Date and From of the sender, the given headers and body. */
    private void send(String from, String to, String text) throws Exception {
        String reply = Client.send(ts.smtpPort, from, to, "Date: Thu, 17 Dec 2026 18:00:00 +0000\r\nFrom: " + from + "\r\n" + text);
        assertTrue(reply, reply.startsWith("250 "));
    }

    /** Waits for a message not yet taken in the INBOX of the address that holds the text. */
    private String await(String address, String text) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
            List inbox = Client.inbox(ts.root, address, 1);
            for (Iterator it = inbox.iterator(); it.hasNext();) {
                String msg = (String) it.next();
                if (msg.indexOf(text) >= 0 && taken.add(address + msg)) {
                    return msg;
                }
            }
            Thread.sleep(100);
        }
        fail("No message with \"" + text + "\" for " + address);
        return null;
    }

    private static String decode(String msg) throws Exception {
        return new String(MimeUtility.decode(new ByteArrayInputStream(msg.getBytes("ISO8859_1")), "quoted-printable").readAllBytes(), "ISO8859_1");
    }

    @Test
    public void syntaxCheckFailsMalformedMessages() throws Exception {
        // a Date line in the body keeps Client.send from adding the header
        Client.send(ts.smtpPort, "alice@example.com", "bob@example.com", "From: alice@example.com\r\nSubject: undated\r\n\r\nDate: none");
        StringBuffer hops = new StringBuffer();
        for (int i = 0; i < 31; i++) {
            hops.append("Received: from hop").append(i).append("\r\n");
        }
        send("alice@example.com", "bob@example.com", hops + "Subject: looping\r\n\r\nx");
        send("alice@example.com", "bob@example.com", "Subject: fine\r\n\r\nx");
        assertTrue(await("alice@example.com", "Malformed header (missing Date)").indexOf("Status: 5.7.7") > 0);
        assertTrue(await("alice@example.com", "Number of message hops").indexOf("Status: 5.4.6") > 0);
        await("bob@example.com", "Subject: fine");
        assertEquals(1, Client.inbox(ts.root, "bob@example.com", 1).size());
    }

    @Test
    public void antivirusFailsInfectedMessages() throws Exception {
        send("alice@example.com", "bob@example.com", "Subject: infected\r\n\r\n" + EICAR);
        send("alice@example.com", "bob@example.com", "Subject: clean\r\n\r\nx");
        String dsn = await("alice@example.com", "Status: 5.7.1");
        assertTrue(dsn, dsn.indexOf("NOD32: infected by Eicar test file") > 0);
        await("bob@example.com", "Subject: clean");
        assertEquals(1, Client.inbox(ts.root, "bob@example.com", 1).size());
        // one scanner served both messages and is back in the pool
        Server agents = (Server) Client.smtp(ts.root).getServices(MailAgentServer.class).get(0);
        Pool pool = (Pool) ((Server) agents.getServices(NOD32Antivir.class).get(0)).getServices(Pool.class).get(0);
        assertNotNull(pool.get());
        assertNull(pool.get());
    }

    @Test
    public void mailingList() throws Exception {
        String request = "dev-request@example.com";
        send("alice@example.com", request, "Subject: sub\r\n\r\nsubscribe Alice Liddell\r\n");
        String confirm = await("alice@example.com", "To confirm, reply");
        assertTrue(confirm, confirm.indexOf("subscribe Alice Liddell <alice@example.com>") > 0);
        Matcher m = Pattern.compile("Message-Id: (<subscribe\\.[^>]*>)").matcher(confirm);
        assertTrue(m.find());
        send("alice@example.com", request, "In-Reply-To: <subscribe.1_2.x@y>\r\nSubject: Re\r\n\r\nok");
        await("alice@example.com", "Reason: Invalid confirmation reply");
        send("alice@example.com", request, "In-Reply-To: " + m.group(1) + "\r\nSubject: Re\r\n\r\nok");
        await("alice@example.com", "is now subscribed to the list dev@example.com");
        assertEquals("Address bob@example.com has been added to the list of subscribers\n",
            ts.console("list subscribe bob@example.com Bob Smith").replace("\r", ""));
        assertEquals("+ <alice@example.com> Alice Liddell\n+ <bob@example.com> Bob Smith\n",
            ts.console("list subscribers").replace("\r", ""));
        // a post reaches every active subscriber
        send("alice@example.com", "dev@example.com", "To: dev@example.com\r\nSubject: hello all\r\n\r\nHello.");
        String post = await("bob@example.com", "Subject: hello all");
        assertTrue(post, post.indexOf("List-Id: Developers <dev.example.com>") > 0);
        assertTrue(post, post.indexOf("List-Post: <mailto:dev@example.com>") > 0 && post.indexOf(": null") < 0);
        assertTrue(post, post.indexOf("To: dev@example.com\r\n") > 0 && post.endsWith("\r\n\r\nHello.\r\n"));
        await("alice@example.com", "Subject: hello all");
        // an inactive subscriber, and a message that is not plain text, are rejected
        ts.console("list deactivate bob@example.com");
        send("bob@example.com", "dev@example.com", "Subject: me too\r\n\r\nx");
        await("bob@example.com", "Reason: Your address is not subscribed to this list");
        send("alice@example.com", "dev@example.com", "Subject: html\r\nContent-Type: text/html\r\n\r\n<p>x</p>");
        await("alice@example.com", "Reason: Only plain text messages are allowed");
        send("bob@example.com", request, "Subject: x\r\n\r\nsubscribe\r\n");
        await("bob@example.com", "Reason: No personal name specified");
        // the confirmation goes to the envelope sender, whose address is subscribed, not to From
        Client.send(ts.smtpPort, "bob@example.com", request, "Date: Thu, 17 Dec 2026 18:00:00 +0000\r\n"
            + "From: alice@example.com\r\nSubject: x\r\n\r\nsubscribe Bob Smith\r\n");
        await("bob@example.com", "subscribe Bob Smith <bob@example.com>");
        // help, list, and an unknown command forwarded to the maintainer
        send("bob@example.com", request, "Subject: x\r\n\r\n\r\n  help\r\n");
        await("bob@example.com", "sends you this help");
        send("alice@example.com", request, "Subject: x\r\n\r\nlist\r\n");
        String list = await("alice@example.com", "Subscribers of dev@example.com");
        assertTrue(list, list.indexOf("+ <alice@example.com> Alice Liddell\r\n- <bob@example.com> Bob Smith") > 0);
        send("bob@example.com", request, "Subject: what\r\n\r\nfrobnicate\r\n");
        String fwd = await("postmaster@example.com", "Subject: Fwd: what");
        assertTrue(fwd, fwd.indexOf("did not understand the request") > 0);
        // unsubscribe and its confirmation
        send("alice@example.com", request, "Subject: x\r\n\r\nunsubscribe\r\n");
        m = Pattern.compile("Message-Id: (<unsubscribe\\.[^>]*>)").matcher(await("alice@example.com", "asked to unsubscribe"));
        assertTrue(m.find());
        send("alice@example.com", request, "References: " + m.group(1) + "\r\nSubject: Re\r\n\r\nok");
        await("alice@example.com", "is no longer subscribed");
        assertEquals("- <bob@example.com> Bob Smith\n", ts.console("list subscribers").replace("\r", ""));
        assertEquals("Address bob@example.com has been activated\n", ts.console("list activate bob@example.com").replace("\r", ""));
        assertEquals("Address bob@example.com has been removed from the list of subscribers\n",
            ts.console("list unsubscribe bob@example.com").replace("\r", ""));
        assertEquals("", ts.console("list subscribers"));
    }

    @Test
    public void localUsersPostWhenAllowed() throws Exception {
        ts.stop();
        ts = new TestServer("<attribute name=\"subscribersFile\"", "<attribute name=\"allowLocalPosting\" value=\"true\"/><attribute name=\"subscribersFile\"");
        ts.console("list subscribe bob@example.com Bob Smith");
        new File(ts.dir, "mail/carol").mkdirs();
        send("carol@example.com", "dev@example.com", "Subject: from carol\r\n\r\nHello.");
        await("bob@example.com", "Subject: from carol");
        // one without a mailbox is not local: no reading before the list has refused it
        send("nobox@example.com", "dev@example.com", "Subject: from nobody\r\n\r\nHello.");
        SMTPJobsTest.idle(ts);
        await("nobox@example.com", "Reason: Your address is not subscribed to this list");
    }

    @Test
    public void consoleCommandsByMail() throws Exception {
        send("alice@example.com", "console@example.com", "Subject: cmd\r\n\r\nadmin\r\nchangeit\r\nqueue list\r\n");
        String out = decode(await("alice@example.com", "Subject: Output of console command"));
        assertTrue(out, out.indexOf("#command=queue list\r\nId") > 0);
        send("alice@example.com", "console@example.com", "Subject: cmd\r\n\r\nadmin\r\nwrong\r\nqueue list\r\n");
        out = decode(await("alice@example.com", "Subject: Output of console command"));
        assertTrue(out, out.indexOf("Failed login [user=admin") > 0);
        assertEquals(-1, out.indexOf("#command"));
        // a long address is not folded before itself
        String from = "\"An Unusually Long Display Name For Testing Folding\" <someone.with.a.long.address@example.com>";
        Client.send(ts.smtpPort, "someone.with.a.long.address@example.com", "console@example.com",
            "Date: Thu, 17 Dec 2026 18:00:00 +0000\r\nFrom: " + from + "\r\nSubject: cmd\r\n\r\nadmin\r\nchangeit\r\nqueue list\r\n");
        out = await("someone.with.a.long.address@example.com", "Subject: Output of console command");
        assertTrue(out, out.indexOf("\r\nTo: An Unusually Long Display Name For Testing Folding <someone.with.a.long.address@example.com>\r\n") > 0);
    }

    @Test
    public void mailCommandSendsTheSampleMessages() throws Exception {
        File props = new File(ts.dir, "mail.properties");
        String sample = new String(Files.readAllBytes(new File("conf/samples/mail/mailclient.properties").toPath()), "ISO8859_1");
        Files.write(props.toPath(), sample.replace("messages=1", "messages=3").replace("pause=1", "pause=0").getBytes("ISO8859_1"));
        assertEquals("Starting 1 clients, each sending 3 messages\n", ts.console("mail " + props).replace("\r", ""));
        List inbox = Client.inbox(ts.root, "bob@example.com", 3);
        assertEquals(3, inbox.size());
        String msg = (String) inbox.get(2);
        assertTrue(msg, msg.indexOf("Subject: Test message from the mail command") > 0);
        assertTrue(msg, msg.indexOf("This is a test message sent by the console mail command.") > 0);
        assertTrue(msg, msg.indexOf("name=\"attachment.txt\"") > 0);
        assertTrue(msg, msg.indexOf("VGhpcyBmaWxlIGlzIGF0dGFjaGVk") > 0);
    }
}
