/*
 * Starts two test servers and checks relaying between them. The second serves other.test, and the
 * first has the second's SMTP port as its smart host. Mail is sent through the first server, then
 * each side is checked for delivery, queue state and notices. Queue state comes from polling the
 * first server's console, and delivered mail from polling mailboxes through Client.inbox. Servers
 * are kept in fields so tearDown stops them even after a failed assertion. A FakeMX thread stands
 * in for the remote server where each recipient needs a fixed reply.
 */
package SK.almevik.dwarf.mail.smtp;

import SK.almevik.dwarf.mail.TestServer;
import SK.almevik.dwarf.main.Main;
import SK.almevik.dwarf.main.MainServer;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/**
 * Relaying with two servers, the first relaying to the second (<tt>other.test</tt>)
 * as its smart host, and the choice between relay, hold and failure.
 */
public class RelayTest {

    /**
     * Opening tag of the SMTP parameters service; replacing it with itself followed by attribute
     * elements puts those attributes into the configuration.
     */
    private static final String PARAMS = "<service name=\"parameters\" class=\"SK.almevik.dwarf.mail.smtp.SMTPParameters\">";

    /**
     * The sending server, which relays to the second one.
     */
    private TestServer a;
    private TestServer b;
    /**
     * Server started again from the second server's configuration after it was stopped; kept apart
     * from b so tearDown stops the instance that is running.
     */
    private MainServer restarted;

    /**
     * Each server is stopped only if the test got as far as starting it.
     */
    @After
    public void tearDown() {
        if (a != null) a.stop();
        if (b != null) b.stop();
        if (restarted != null) restarted.stop();
    }

    /**
     * The configuration values for example.com are rewritten to other.test, so mail for other.test
     * is delivered locally on this server; params is added inside the parameters service.
     */
    private void startB(String params) throws Exception {
        b = new TestServer("value=\"example.com,localhost\"", "value=\"other.test\"", "value=\"example.com\"/>", "value=\"other.test\"/>",
                PARAMS, PARAMS + params);
    }

    /**
     * The smart host attribute points at the given port on the loopback address, and any further
     * attributes follow it inside the parameters service.
     */
    private void startA(int port, String attributes) throws Exception {
        a = new TestServer(PARAMS, "<attribute name=\"smartHost\" value=\"127.0.0.1:" + port + "\"/>" + attributes + PARAMS);
    }

    /** Waits until the detailed queue listing of the first server contains the text. */
    private String awaitQueue(String text) throws Exception {
        // The listing starts empty, so the first console call comes after the first 100 ms sleep;
        // up to 100 polls give about 10 s.
        String list = "";
        for (int t = 0; t < 100 && !list.contains(text); t++) {
            Thread.sleep(100);
            list = a.console("queue list details");
        }
        // The last listing is the assertion message, so a timeout shows what the queue held.
        assertTrue(list, list.contains(text));
        return list;
    }

    @Test
    public void remoteRecipientIsRelayed() throws Exception {
        startB("");
        startA(b.smtpPort, "");
        Client.send(a.smtpPort, "ra@example.com", "rb@other.test", "Subject: relayed");
        String msg = (String) Client.inbox(b.root, "rb@other.test", 1).get(0);
        // The copy begins with the Received line the second server added, and further down carries
        // the one the first server added for the EHLO name test that Client.send uses.
        assertTrue(msg, msg.startsWith("Received: from ") && msg.indexOf("Received: from test ") > 0);
        // Relaying ends after the copy reaches the second server, so the first server's queue is
        // drained before it is checked.
        SMTPJobsTest.idle(a);
        assertTrue(a.console("queue list").startsWith("Mail queue is empty"));
    }

    @Test
    public void deferredWhileDownThenQueueRun() throws Exception {
        startB("");
        // With the second server stopped, the connection to its port fails and the recipient is
        // deferred.
        b.stop();
        startA(b.smtpPort, "");
        Client.send(a.smtpPort, "ra@example.com", "rc@other.test", "Subject: later");
        String list = awaitQueue("DEFERRED  rc@other.test");
        // The deferred entry names the failed host and port with status 4.4.1, and the node it is
        // queued under.
        assertTrue(list, list.contains("4.4.1 Connection to 127.0.0.1:" + b.smtpPort + " failed") && list.contains("[node other.test]"));
        // A new server is started from the stopped server's configuration file; b is cleared so
        // tearDown does not stop the old instance again.
        restarted = Main.start(new File(b.dir, "mail.xml"));
        b = null;
        // Forces a run for the node instead of waiting for a periodic retry.
        a.console("queue run other.test");
        assertEquals(1, Client.inbox(restarted, "rc@other.test", 1).size());
    }

    @Test
    public void deferredIsRetriedPeriodically() throws Exception {
        startB("");
        b.stop();
        // A queue interval of 1 lets the periodic run retry the deferred recipient with no console
        // command.
        startA(b.smtpPort, "<attribute name=\"queueInterval\" value=\"1\"/>");
        Client.send(a.smtpPort, "ra@example.com", "rd@other.test", "Subject: later");
        awaitQueue("DEFERRED");
        restarted = Main.start(new File(b.dir, "mail.xml"));
        b = null;
        assertEquals(1, Client.inbox(restarted, "rd@other.test", 1).size());
    }

    @Test
    public void refusedRecipientBringsNotification() throws Exception {
        // The second server rejects this recipient, so the first server gets a permanent reply and
        // puts a delivery notice into the sender's INBOX on its own side.
        startB("<attribute name=\"rejectTo\" value=\"rr@other.test\"/>");
        startA(b.smtpPort, "");
        Client.send(a.smtpPort, "rx@example.com", "rr@other.test", "Subject: refused");
        String dsn = (String) Client.inbox(a.root, "rx@example.com", 1).get(0);
        assertTrue(dsn, dsn.contains("<rr@other.test>: failed, 501 5.7.1 Recipient rejected: rr@other.test"));
        assertTrue(dsn, dsn.contains("Status: 5.7.1"));
    }

    @Test
    public void heldNodeWaitsForEtrn() throws Exception {
        startB("");
        // deferredNodes holds mail for other.test in the queue, and etrnNodes lets a client
        // release that node with ETRN.
        startA(b.smtpPort, "<attribute name=\"deferredNodes\" value=\"other.test\"/><attribute name=\"etrnNodes\" value=\"other.test\"/>");
        Client.send(a.smtpPort, "ra@example.com", "re@other.test", "Subject: held");
        awaitQueue("4.4.0 Held for node other.test");
        // With n of 0, inbox reads once without waiting, so this shows nothing arrived while the
        // node was held.
        assertEquals(0, Client.inbox(b.root, "re@other.test", 0).size());
        Client c = new Client(a.smtpPort);
        c.cmd("EHLO test");
        c.cmd("MAIL FROM:<ra@example.com>");
        // A remote recipient is still accepted with the will-forward reply while its node is held.
        assertEquals("250 2.1.5 <rx@other.test>... Recipient OK (will forward)", c.cmd("RCPT TO:<rx@other.test>"));
        c.cmd("RSET");
        // A node that is not in etrnNodes is refused with 459.
        assertTrue(c.cmd("ETRN nosuch.test").startsWith("459 4.7.0 "));
        assertEquals("250 2.0.0 Queuing for node other.test started", c.cmd("ETRN other.test"));
        c.close();
        assertEquals(1, Client.inbox(b.root, "re@other.test", 1).size());
    }

    /** Serves one SMTP session with fixed replies and keeps the lines it read. */
    static class FakeMX extends Thread {
        /**
         * Bound to a free port on loopback with a backlog of 1; the test reads the port from it
         * and closes it at the end.
         */
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        /**
         * Each received line followed by '\n'; the test reads it only after join.
         */
        StringBuffer got = new StringBuffer();

        FakeMX() throws IOException {
            // Serves at once; run accepts only one connection.
            start();
        }

        public void run() {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                Writer out = new OutputStreamWriter(s.getOutputStream());
                // A two-line greeting, using the dash continuation form.
                out.write("220-fake\r\n220 ready\r\n");
                out.flush();
                boolean data = false;
                String line;
                while ((line = in.readLine()) != null) {
                    got.append(line).append('\n');
                    String r = "250 ok";
                    // Inside DATA no line is answered until the lone dot, which ends the data and
                    // gets the final 250; stuffed lines are kept as received.
                    if (data) {
                        data = !line.equals(".");
                        r = data ? null : "250 2.0.0 done";
                    } else if (line.startsWith("EHLO")) {
                        // EHLO is refused, so the client has to fall back to HELO.
                        r = "500 no";
                    } else if (line.startsWith("RCPT TO:<temp")) {
                        r = "451 4.3.0 try later";
                    } else if (line.startsWith("RCPT TO:<auth")) {
                        r = "550 5.7.26 unauthenticated";
                    } else if (line.startsWith("RCPT TO:<bad")) {
                        r = "550-5.1.1 no such\r\n550 5.1.1 user";
                    } else if (line.equals("DATA")) {
                        data = true;
                        r = "354 go";
                    }
                    if (r != null) {
                        out.write(r + "\r\n");
                        out.flush();
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    @Test
    public void repliesDecideBetweenRelayDeferAndFailure() throws Exception {
        FakeMX mx = new FakeMX();
        startA(mx.server.getLocalPort(), "");
        // One recipient per reply kind; the body has a dot-stuffed line to check it goes out
        // stuffed again.
        Client.send(a.smtpPort, "rf@example.com", "ok@other.test,temp@other.test,bad@other.test,auth@other.test", "Subject: mixed\r\n\r\n..dot");
        String list = awaitQueue("DEFERRED  temp@other.test");
        // The deferred entry shows the enhanced code followed by the full remote reply.
        assertTrue(list, list.contains("4.3.0 451 4.3.0 try later [node other.test]"));
        assertTrue(list, list.contains("RELAYED   ok@other.test") && list.contains("FAILED    bad@other.test"));
        String dsn = (String) Client.inbox(a.root, "rf@example.com", 1).get(0);
        assertTrue(dsn, dsn.contains("<bad@other.test>: failed, 550 5.1.1 no such user") && !dsn.contains("<ok@other.test>"));
        // The auth recipient's 550 5.7.26 also fails, and its status appears in the same notice.
        assertTrue(dsn, dsn.contains("Status: 5.7.26"));
        // Waits up to 10 s for the fake session to end, so got is complete.
        mx.join(10000);
        String got = mx.got.toString();
        // After the 500 reply to EHLO the client sent HELO with the same host name before MAIL.
        assertTrue(got, got.contains("EHLO mail.example.com\nHELO mail.example.com\nMAIL FROM:<rf@example.com>\n"));
        // The stuffed line goes out as ..dot again, followed by the ending dot and QUIT.
        assertTrue(got, got.contains("\n\n..dot\n.\nQUIT\n"));
        mx.server.close();
    }
}
