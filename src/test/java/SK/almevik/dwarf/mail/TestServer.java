package SK.almevik.dwarf.mail;

import SK.almevik.dwarf.mail.store.SyncFileMailStore;
import SK.almevik.dwarf.main.Main;
import SK.almevik.dwarf.main.MainServer;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.nio.file.Files;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;

/**
 * Starts the server from conf/mail.xml on free loopback ports with its data
 * in a temporary directory, as the program itself joins its parts.
 */
public class TestServer {

    public final int smtpPort = freePort();
    public final int popPort = freePort();
    public final File dir;
    public final MainServer root;

    /**
     * @param edits pairs of text in conf/mail.xml and its replacement, made
     *        before the ports and var/ are replaced
     */
    public TestServer(String... edits) throws Exception {
        dir = Files.createTempDirectory("dwarf").toFile();
        // the folder views are kept JVM-wide by user and host, as one server in a JVM needs
        Field views = SyncFileMailStore.class.getDeclaredField("folders");
        views.setAccessible(true);
        ((Map)views.get(null)).clear();
        String xml = new String(Files.readAllBytes(new File("conf/mail.xml").toPath()), "UTF-8");
        for (int i = 0; i < edits.length; i += 2) {
            if (xml.indexOf(edits[i]) < 0) {
                throw new IllegalArgumentException("Not in conf/mail.xml: " + edits[i]);
            }
            xml = xml.replace(edits[i], edits[i + 1]);
        }
        xml = xml.replace("\"2525\"", "\"" + smtpPort + "\"").replace("\"1110\"", "\"" + popPort + "\"")
            .replace("\"var/", "\"" + dir + "/");
        File conf = new File(dir, "mail.xml");
        FileWriter w = new FileWriter(conf);
        w.write(xml);
        w.close();
        root = Main.start(conf);
    }

    /** Runs a console command and returns its output. */
    public String console(String line) throws Exception {
        StringWriter out = new StringWriter();
        root.getConsole().execute(new Subject(), line, out);
        return out.toString();
    }

    public void stop() {
        root.stop();
    }

    /** Makes a PKCS12 key store of a new key, password "changeit", with keytool. */
    public static File keyStore() throws Exception {
        File ks = File.createTempFile("dwarf", ".p12");
        ks.delete();
        ks.deleteOnExit();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "dwarf", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1",
            "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        return ks;
    }

    /** Layers TLS over a connected socket as a client that trusts any server. */
    public static SSLSocket tls(Socket socket) throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        SSLSocket ssl = (SSLSocket)ctx.getSocketFactory().createSocket(socket, "localhost", socket.getPort(), true);
        ssl.startHandshake();
        return ssl;
    }

    /**
     * A free port below the ephemeral range, so that no client connection takes it before a
     * server listens on it again.
     */
    public static int freePort() {
        for (;;) {
            int port = 20000 + (int) (Math.random() * 12000);
            try {
                new ServerSocket(port).close();
                return port;
            } catch (Exception e) {
                // taken: try another
            }
        }
    }
}
