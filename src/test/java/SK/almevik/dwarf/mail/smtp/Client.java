package SK.almevik.dwarf.mail.smtp;

import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.mail.store.MailFolder;
import SK.almevik.dwarf.mail.store.MailMessage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain socket SMTP client for the tests, and a reader of the mailboxes of a running server.
 */
class Client {

    Socket socket;
    BufferedReader in;
    Writer out;

    Client(int port) throws IOException {
        this(new Socket("127.0.0.1", port));
        reply();
    }

    Client(Socket s) throws IOException {
        socket = s;
        s.setSoTimeout(20000);
        in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO8859_1"));
        out = new OutputStreamWriter(s.getOutputStream(), "ISO8859_1");
    }

    /** Reads a reply; the lines of a multiline reply are joined with '\n'. */
    String reply() throws IOException {
        StringBuffer sb = new StringBuffer();
        String line;
        do {
            line = in.readLine();
            if (line == null) throw new IOException("closed");
            sb.append(line).append('\n');
        } while (line.length() > 3 && line.charAt(3) == '-');
        return sb.toString().trim();
    }

    String cmd(String line) throws IOException {
        out.write(line + "\r\n");
        out.flush();
        return reply();
    }

    void close() throws IOException {
        socket.close();
    }

    /**
     * Sends a message in one session and returns the reply to its data; a message without Date gets
     * Date and From, which the configured syntax check requires.
     */
    static String send(int port, String from, String to, String data) throws IOException {
        if (!data.startsWith("Date:") && data.indexOf("\nDate:") < 0) {
            data = "Date: Thu, 17 Dec 2026 18:00:00 +0000\r\nFrom: " + (from.length() > 0 ? from : "x@example.com") + "\r\n" + data;
        }
        Client c = new Client(port);
        c.cmd("EHLO test");
        c.cmd("MAIL FROM:<" + from + ">");
        String[] rcpts = to.split(",");
        for (int i = 0; i < rcpts.length; i++) {
            c.cmd("RCPT TO:<" + rcpts[i] + ">");
        }
        c.cmd("DATA");
        String reply = c.cmd(data + "\r\n.");
        c.cmd("QUIT");
        c.close();
        return reply;
    }

    static SMTPServer smtp(Server root) {
        return (SMTPServer) root.getServices(SMTPServer.class).get(0);
    }

    /** Returns the messages in the INBOX of the address, waiting up to 10 s for at least n. */
    static List inbox(Server root, String address, int n) throws Exception {
        SMTPServer server = smtp(root);
        String user = server.getMailHostByUser(address).mapVirtualUser(address);
        List list = new ArrayList();
        for (int t = 0; t == 0 || t < 100 && list.size() < n; t++) {
            if (t > 0) Thread.sleep(100);
            list.clear();
            MailFolder folder = server.getMailStore(address).getDefaultFolder(user).getFolder("INBOX");
            if (!folder.exists()) continue;
            folder.open(MailFolder.READ_ONLY);
            MailMessage[] msgs = folder.getMessages();
            for (int i = 0; i < msgs.length; i++) {
                InputStream is = msgs[i].getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                is.transferTo(bytes);
                is.close();
                list.add(bytes.toString("ISO8859_1"));
            }
            folder.close(false);
        }
        return list;
    }
}
