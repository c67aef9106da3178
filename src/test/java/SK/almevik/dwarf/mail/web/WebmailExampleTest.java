/*
 * Tests the webmail pages end to end and then the Webmail, Options and login rules beneath them.
 * Once for the whole class, it starts TestServer and Jetty on a free port, sends alice a two-part
 * message over SMTP (UTF-8 text plus a 2x2 PNG) and polls her INBOX until it arrives, keeping its
 * UID. Page tests then use cookie-keeping HttpClients that log in through /login and fetch parts
 * from /part. All tests share the static server, that one message and the stored state of alice
 * and bob.
 */
package SK.almevik.dwarf.mail.web;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.TestServer;
import SK.almevik.dwarf.mail.store.MailFolder;
import SK.almevik.dwarf.mail.store.MailMessage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The webmail pages through Jetty and the server from conf/mail.xml, as curl runs them with a
 * cookie jar; then the rules of Webmail, Options and the login they rest on.
 */
public class WebmailExampleTest {

    /**
     * Started once in start() and stopped in stop().
     */
    static TestServer server;
    static Server jetty;
    static String url;
    /**
     * The attachment bytes, compared with what /part returns.
     */
    static byte[] png;
    /**
     * UID of alice's message; it stays 0 until the polling loop finds the message.
     */
    static long uid;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        jetty = WebmailExample.start(0);
        // The port was 0, so the real one is read from the first connector.
        url = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();

        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // A new BufferedImage is all zeros, so this encodes a 2x2 black image.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", image);
        png = image.toByteArray();
        Properties props = new Properties();
        props.put("mail.smtp.host", "127.0.0.1");
        props.put("mail.smtp.port", String.valueOf(server.smtpPort));
        MimeMessage msg = new MimeMessage(Session.getInstance(props));
        msg.setFrom("bob@example.com");
        msg.setRecipients(Message.RecipientType.TO, "alice@example.com");
        msg.setSubject("Picture");
        MimeBodyPart text = new MimeBodyPart();
        // The é makes the text non-ASCII, so it goes out in a transfer encoding; the raw message
        // later shows it as Caf=C3=A9.
        text.setText("Caf\u00e9 picture", "utf-8");
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(png, "image/png")));
        attachment.setFileName("dot.png");
        // Part 1 is the text and part 2 the image; the part parameter counts from 1.
        msg.setContent(new MimeMultipart(text, attachment));
        Transport.send(msg);

        MailFolder inbox = login("alice").getFolder();
        // Delivery is not immediate, so the inbox is reopened every 100 ms, up to 100 times (about
        // 10 seconds), until a message shows up.
        for (int i = 0; i < 100 && uid == 0; i++) {
            Thread.sleep(100);
            inbox.open(MailFolder.READ_ONLY);
            MailMessage[] messages = inbox.getMessages();
            // Alice's first message; webmailFolders asserts that her inbox holds just this one.
            if (messages.length > 0) uid = messages[0].getUID();
            inbox.close(false);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // Jetty stops first, so no request can reach a mail server that is already shut down.
        jetty.stop();
        server.stop();
    }

    /** A Webmail for a user with INBOX selected, as the login endpoint makes it. */
    static Webmail login(String user) throws Exception {
        Webmail webmail = new Webmail();
        webmail.setUserName(user);
        webmail.setFolderName(MailFolder.INBOX);
        return webmail;
    }

    /** A browser: a client that keeps its session cookie. */
    static HttpClient browser() {
        // The CookieManager keeps the session cookie, so later requests from the same client share
        // one session; each call starts a new session.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /**
     * Logs in with the password secret and checks that the echo is "user folder"; the folder goes
     * into the form unencoded, so it must be URL-safe.
     */
    static HttpClient loggedIn(String user, String folder) throws Exception {
        HttpClient c = browser();
        assertEquals(user + " " + folder + "\n",
            text(send(c, "/login", "user=" + user + "&password=secret&folder=" + folder)));
        return c;
    }

    /** GET, or POST of a form when form is not null. */
    static HttpResponse send(HttpClient c, String path, String form) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url + path));
        // With a form, the request becomes a URL-encoded POST; otherwise the builder's default GET
        // is sent.
        if (form != null) b.header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form));
        // The body is kept as bytes so binary attachments can be compared exactly; text() decodes
        // it as UTF-8.
        return c.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static String text(HttpResponse r) throws Exception {
        return new String((byte[]) r.body(), "UTF-8");
    }

    static String header(HttpResponse r, String name) {
        // An absent header gives null, so assertEquals shows the header as missing.
        return (String) r.headers().firstValue(name).orElse(null);
    }

    /** A part of alice's message, checked for status 200 and the sandbox. */
    static HttpResponse part(String query) throws Exception {
        // Each call logs in on a new client, so every part request has its own session.
        HttpResponse r = send(loggedIn("alice", "INBOX"), "/part?uid=" + uid + query, null);
        assertEquals(200, r.statusCode());
        assertEquals("sandbox", header(r, "Content-Security-Policy"));
        return r;
    }

    // the pages, through Jetty

    @Test
    public void textPartIsDecodedWithItsContentType() throws Exception {
        HttpResponse r = part("&part=1");
        // The exact string matters: this header has no space after the semicolon, unlike the
        // others.
        assertEquals("text/plain;charset=utf-8", header(r, "Content-Type"));
        // The body arrives decoded from its transfer encoding.
        assertEquals("Caf\u00e9 picture", text(r));
    }

    @Test
    public void attachmentBytes() throws Exception {
        HttpResponse r = part("&part=2");
        assertEquals("image/png; name=dot.png", header(r, "Content-Type"));
        // The base64 body is decoded back to the exact PNG bytes.
        assertArrayEquals(png, (byte[]) r.body());
    }

    @Test
    public void sourceIsTheRawPartWithItsLength() throws Exception {
        // source is a bare flag with no value; it asks for the part's raw headers and
        // still-encoded body.
        HttpResponse r = part("&part=2&source");
        String raw = text(r);
        assertTrue(raw, raw.startsWith("Content-Type: image/png"));
        assertTrue(raw, raw.contains("filename=dot.png\r\n\r\niVBORw0KGgo"));
        // The raw text is ASCII, so its character count equals the byte count in Content-Length.
        assertEquals(String.valueOf(raw.length()), header(r, "Content-Length"));
    }

    @Test
    public void errorIsTheWholeMessageAsPlainText() throws Exception {
        // error makes the page return the whole raw message even though part=2 is given.
        HttpResponse r = part("&error&part=2");
        assertEquals("text/plain; charset=us-ascii", header(r, "Content-Type"));
        String raw = text(r);
        assertTrue(raw, raw.contains("Subject: Picture\r\n"));
        // The text part appears still quoted-printable: é is the UTF-8 bytes C3 A9.
        assertTrue(raw, raw.contains("Caf=C3=A9 picture"));
        assertEquals(String.valueOf(raw.length()), header(r, "Content-Length"));
    }

    @Test
    public void messageWithoutContentTypeIsPlainText() throws Exception {
        // bob's session is opened before the message is added directly to his inbox, bypassing
        // SMTP.
        HttpClient c = loggedIn("bob", "INBOX");
        MailFolder inbox = login("bob").getFolder();
        inbox.addMessage(0, new HashSet(), new ByteArrayInputStream("Subject: bare\r\n\r\nbare\r\n".getBytes()));
        inbox.open(MailFolder.READ_ONLY);
        long bare = inbox.getMessages()[0].getUID();
        inbox.close(false);
        HttpResponse r = send(c, "/part?uid=" + bare, null);
        // A message with no Content-Type header is served as US-ASCII plain text, the MIME
        // default.
        assertEquals("text/plain; charset=us-ascii", header(r, "Content-Type"));
        assertEquals("bare\r\n", text(r));
    }

    @Test
    public void missingUid() throws Exception {
        HttpResponse r = send(loggedIn("alice", "INBOX"), "/part", null);
        assertEquals(500, r.statusCode());
        assertTrue(text(r).contains("Missing UID parameter"));
    }

    @Test
    public void noSession() throws Exception {
        // A client that never logged in gets a new empty session and hence the expired-session
        // error.
        HttpResponse r = send(browser(), "/part?uid=" + uid, null);
        assertEquals(500, r.statusCode());
        assertTrue(text(r).contains("User session has expired"));
    }

    @Test
    public void selectingAMissingFolderCreatesIt() throws Exception {
        // Drafts must not exist yet, so that the login below is what creates it.
        assertFalse(login("alice").getDefaultFolder().getFolder("Drafts").exists());
        loggedIn("alice", "Drafts");
        assertTrue(login("alice").getDefaultFolder().getFolder("Drafts").exists());
    }

    @Test
    public void folderNameBeforeAFolderIsChosen() throws Exception {
        Webmail webmail = new Webmail();
        webmail.setUserName("alice");
        try {
            // A Webmail with no folder chosen reports the same expired-session error as a missing
            // session.
            webmail.getFolderName();
            fail();
        } catch (SessionExpiredException e) {
            assertEquals("User session has expired", e.getMessage());
        }
    }

    @Test
    public void optionsAreReadBackInANewSessionAndDefaultsForAUserWithNone() throws Exception {
        // color is not an option name and must be dropped; the response is not checked.
        send(loggedIn("alice", "INBOX"), "/options", "pageSize=50&signature=Alice&color=red");
        // A second login starts a new session, so the values must come from storage.
        String stored = text(send(loggedIn("alice", "INBOX"), "/options", null));
        assertTrue(stored, stored.contains("pageSize=50\n") && stored.contains("signature=Alice\n"));
        assertFalse(stored, stored.contains("color"));
        String defaults = text(send(loggedIn("bob", "INBOX"), "/options", null));
        // bob stored no options, so he gets the defaults: page size 20 and an empty signature.
        assertTrue(defaults, defaults.contains("pageSize=20\n") && defaults.contains("signature=\n"));
    }

    // the rules of Webmail, Options and the login

    @Test
    public void loginChecksThePasswordWithTheMailHost() throws Exception {
        HttpClient c = browser();
        // A wrong password and a missing password both give 403.
        assertEquals(403, send(c, "/login", "user=alice&password=wrong").statusCode());
        assertEquals(403, send(c, "/login", "user=alice").statusCode());
        // Neither failed login put a Webmail in the session, so /options reports an expired
        // session.
        assertTrue(text(send(c, "/options", null)).contains("User session has expired"));
    }

    @Test
    public void partErrors() throws Exception {
        HttpClient c = loggedIn("alice", "INBOX");
        // 99 past the only UID in the inbox, so no message has it.
        assertTrue(text(send(c, "/part?uid=" + (uid + 99), null)).contains("No message with this UID"));
        // the uid is checked before the session
        assertTrue(text(send(browser(), "/part", null)).contains("Missing UID parameter"));
    }

    @Test
    public void webmailFolders() throws Exception {
        Webmail webmail = login("alice");
        // Setting a folder, even the same one, resets the page number to 1.
        webmail.setPageNumber(3);
        webmail.setFolderName("INBOX");
        assertEquals(1, webmail.getPageNumber());
        assertEquals("INBOX", webmail.getFolderName());
        webmail.getFolder().open(MailFolder.READ_ONLY);
        assertEquals(1, webmail.getFolder().getMessageCount());
        webmail.getFolder().close(false);
        try {
            // Lookup of the mail host happens in setUserName itself and fails for a domain no host
            // serves.
            new Webmail().setUserName("alice@nowhere.org");
            fail();
        } catch (MailException e) {
            assertTrue(e.getMessage().startsWith("No mail host found"));
        }
    }

    @Test
    public void optionsAreKeyedByTheMappedUser() throws Exception {
        Options options = new Options();
        // Stored under carol@localhost but read back under carol, so both names must map to the
        // same stored options.
        options.setUserName("carol@localhost");
        options.setDisplayName("Carol");
        options.store();
        Options read = new Options();
        read.setUserName("carol");
        assertEquals("Carol", read.getDisplayName());
        // A page size that was never set falls back to the default of 20.
        assertEquals(20, read.getPageSize());
    }
}
