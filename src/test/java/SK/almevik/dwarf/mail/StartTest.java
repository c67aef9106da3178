/*
 * Starts the server from conf/mail.xml through TestServer, then opens SMTP and POP connections and
 * checks each greeting line. It also asks the console for report and help while both connections
 * are open. stop runs in finally, so the server's ports are released even when an assertion fails.
 */
package SK.almevik.dwarf.mail;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.Test;

/**
 * The server starts every service of conf/mail.xml.
 */
public class StartTest {

    private static String greeting(Socket s) throws Exception {
        // Reads only the first line the server sends, its greeting, without sending anything
        // first.
        return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
    }

    @Test
    public void everyServiceStartsAndTheConsoleSeesIt() throws Exception {
        TestServer server = new TestServer();
        try {
            Socket smtp = new Socket("127.0.0.1", server.smtpPort);
            Socket pop = new Socket("127.0.0.1", server.popPort);
            assertTrue(greeting(smtp).matches("220 mail\\.example\\.com .*ESMTP service ready"));
            assertTrue(greeting(pop).matches("\\+OK .* ready"));
            String report = server.console("report");
            // report lists one entry per open connection handler, smtp before pop. Each is named
            // with a number and shows the client address 127.0.0.1.
            assertTrue(report, report.matches("(?s)smtp-\\d+: 127\\.0\\.0\\.1\\s+pop-\\d+: 127\\.0\\.0\\.1\\s+"));
            String help = server.console("help");
            String[] commands = { "queue", "reload", "check", "import", "mail" };
            for (int i = 0; i < commands.length; i++) {
                // Each SMTP console command must appear in the help list as smtp/name followed by
                // a dash and its description.
                assertTrue(help, help.contains("smtp/" + commands[i] + " - "));
            }
            assertTrue(server.console("help queue").contains("> queue list details"));
            smtp.close();
            pop.close();
        } finally {
            server.stop();
        }
    }
}
