package SK.almevik.dwarf.mail.pop;

import SK.almevik.dwarf.mail.MailServer;
import SK.almevik.dwarf.mail.TestServer;
import SK.almevik.dwarf.mail.auth.MailPermission;
import SK.almevik.dwarf.mail.store.MailFolder;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Base64;
import java.util.HashSet;


import org.junit.After;
import org.junit.Test;

/**
 * The POP3 commands and the console check and import, through the server as conf/mail.xml
 * wires it.
 */
public class POPJobsTest {

    private static final String MSG = "From: x@example.com\r\nSubject: one\r\n\r\nline1\r\n.dot\r\nline3\r\n";

    private TestServer server;
    private Socket socket;
    private BufferedReader in;
    private Writer out;

    @After
    public void tearDown() throws Exception {
        if (socket != null) {
            socket.close();
        }
        server.stop();
    }

    private void connect() throws Exception {
        socket = new Socket("127.0.0.1", server.popPort);
        streams();
        assertTrue(in.readLine().startsWith("+OK "));
    }

    private void streams() throws Exception {
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO8859_1"));
        out = new OutputStreamWriter(socket.getOutputStream(), "ISO8859_1");
    }

    private String cmd(String line) throws Exception {
        out.write(line + "\r\n");
        out.flush();
        return in.readLine();
    }

    /** Reads a multi-line answer up to the terminating dot. */
    private String body() throws Exception {
        StringBuffer sb = new StringBuffer();
        String line;
        while (!(line = in.readLine()).equals(".")) {
            sb.append(line).append("\r\n");
        }
        return sb.toString();
    }

    private MailFolder inbox(String user) throws Exception {
        MailServer pop = (MailServer)server.root.getServices(POPServer.class).get(0);
        return pop.getMailStore(user).getDefaultFolder(user).getFolder("INBOX");
    }

    private void add(String user, String msg) throws Exception {
        MailFolder f = inbox(user);
        if (!f.exists()) {
            f.create();
        }
        f.addMessage(System.currentTimeMillis(), new HashSet(), new ByteArrayInputStream(msg.getBytes("ISO8859_1")));
    }

    @Test
    public void listsRetrievesAndDeletesMessages() throws Exception {
        server = new TestServer();
        add("alice", MSG);
        File dropped = new File(server.dir, "mail/alice/INBOX/dropped,S");
        OutputStream f = new FileOutputStream(dropped);
        f.write("Subject: two\r\n\r\nx\r\n".getBytes());
        f.close();
        connect();
        assertTrue(cmd("USER alice").startsWith("+OK"));
        assertEquals("+OK User \"alice\" has 2 messages (76 octets)", cmd("PASS secret"));
        assertEquals("+OK 2 76", cmd("STAT"));
        assertEquals("+OK 2 messages (76 octets)", cmd("LIST"));
        assertEquals("1 57\r\n2 19\r\n", body());
        assertEquals("+OK 2 messages (76 octets)", cmd("UIDL"));
        assertEquals("1 1\r\n2 2\r\n", body());
        assertEquals("+OK", cmd("RETR 1"));
        assertEquals(MSG.replace("\n.dot", "\n..dot"), body());
        assertEquals("+OK", cmd("TOP 1 1"));
        assertEquals("From: x@example.com\r\nSubject: one\r\n\r\nline1\r\n", body());
        assertEquals("+OK Message 2 deleted", cmd("DELE 2"));
        assertEquals("-ERR Message deleted: 2", cmd("RETR 2"));
        assertEquals("+OK User \"alice\" has 2 messages (76 octets)", cmd("RSET"));
        assertEquals("+OK Message 1 deleted", cmd("DELE 1"));
        assertEquals("+OK 1 messages expunged, POP3 service closing connection".substring(0, 20), cmd("QUIT").substring(0, 20));
        socket.close();
        socket = null;
        assertEquals(1, new File(server.dir, "mail/alice/INBOX").list((d, n) -> !n.startsWith(".")).length);
        connect();
        cmd("USER alice@example.com");
        assertEquals("+OK User \"alice@example.com\" has 1 messages (19 octets)", cmd("PASS secret"));
    }

    @Test
    public void authMechanismsLogInAndWrongPasswordsAreRefused() throws Exception {
        server = new TestServer();
        connect();
        assertEquals("+OK Capability list follows", cmd("CAPA"));
        assertEquals("AUTH-RESP-CODE\r\nSASL LOGIN PLAIN\r\nTOP\r\nUIDL\r\nUSER\r\n", body());
        assertEquals("+", cmd("AUTH PLAIN"));
        assertTrue(cmd(b64("\0alice\0secret")).startsWith("+OK User \"alice\" has 0 messages"));
        socket.close();
        connect();
        assertEquals("+ VXNlcm5hbWU6", cmd("AUTH LOGIN"));
        assertEquals("+ UGFzc3dvcmQ6", cmd(b64("bob")));
        assertTrue(cmd(b64("secret")).startsWith("+OK User \"bob\""));
        socket.close();
        connect();
        cmd("USER alice");
        long t = System.currentTimeMillis();
        assertEquals("-ERR [AUTH] Invalid user name or password", cmd("PASS wrong"));
        assertEquals("-ERR Invalid command: STAT", cmd("STAT"));
        assertTrue(System.currentTimeMillis() - t >= 900);
        // a failed login returns to the authorization state
        assertTrue(cmd("USER bob").startsWith("+OK"));
        assertTrue(cmd("PASS secret").startsWith("+OK User \"bob\""));
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    @Test
    public void aclRefusesUsersWithoutRightsAndGrantsNewUsersTheirInbox() throws Exception {
        server = new TestServer(
            "<attribute name=\"loginDelay\" value=\"1\"/>",
            "<attribute name=\"loginDelay\" value=\"1\"/><attribute name=\"checkACL\" value=\"true\"/>",
            "class=\"SK.almevik.dwarf.mail.MailHost\">",
            "class=\"SK.almevik.dwarf.mail.MailHost\"><service name=\"acl\" class=\"SK.almevik.dwarf.mail.store.FileACLStore\">"
                + "<attribute name=\"userBaseDir\" value=\"var/acl\"/></service>");
        MailServer pop = (MailServer)server.root.getServices(POPServer.class).get(0);
        pop.getACLStore("bob").addPermission("bob", new MailPermission("Other", "r"));
        connect();
        cmd("USER bob");
        assertEquals("-ERR Access denied by ACL", cmd("PASS secret"));
        socket.close();
        connect();
        cmd("USER alice");
        assertTrue(cmd("PASS secret").startsWith("+OK"));
        MailPermission[] perms = pop.getACLStore("alice").getPermissions("alice");
        assertEquals(1, perms.length);
        assertTrue(new MailPermission("INBOX", "rd").implies(perms[0]) && perms[0].implies(new MailPermission("INBOX", "rd")));
    }

    @Test
    public void stlsUpgradesTheSessionWithAKeyStore() throws Exception {
        File ks = TestServer.keyStore();
        server = new TestServer("<attribute name=\"port\" value=\"1110\"/>",
            "<attribute name=\"port\" value=\"1110\"/><attribute name=\"keyStore\" value=\"" + ks + "\"/>"
                + "<attribute name=\"keyStorePassword\" value=\"changeit\"/>");
        connect();
        cmd("CAPA");
        assertTrue(body().contains("STLS\r\n"));
        assertEquals("+OK Begin TLS negotiation", cmd("STLS"));
        socket = TestServer.tls(socket);
        streams();
        cmd("CAPA");
        assertFalse(body().contains("STLS"));
        cmd("USER alice");
        assertTrue(cmd("PASS secret").startsWith("+OK"));
    }

    @Test
    public void capaOmitsStlsWithoutAKeyStore() throws Exception {
        server = new TestServer();
        connect();
        cmd("CAPA");
        assertFalse(body().contains("STLS"));
        assertEquals("-ERR Unknown command: \"FOO\"", cmd("FOO"));
    }

    @Test
    public void consoleCheckAndImport() throws Exception {
        server = new TestServer();
        add("alice", MSG);
        add("alice", "Subject: two\r\n\r\nx\r\n");
        String check = server.console("check alice");
        assertTrue(check, check.contains("Checking mail store for user \"alice\""));
        assertTrue(check, check.matches("(?s).*\"INBOX\" 2 76 R=2 3 \\d+\r?\n.*"));
        assertTrue(server.console("check").contains("Checking mail host \"example.com,localhost\""));
        String imported = server.console("import bob pop3://alice:secret@127.0.0.1:" + server.popPort + "/");
        assertTrue(imported, imported.contains("Done."));
        MailFolder bob = inbox("bob");
        bob.open(MailFolder.READ_ONLY);
        assertEquals(2, bob.getMessageCount());
        bob.close(false);
    }
}
