package SK.almevik.dwarf.main;

import SK.almevik.dwarf.config.XMLConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.StringTokenizer;

import javax.security.auth.Subject;

/**
 * Starts the service tree described by an XML configuration file, then
 * executes console commands read from standard input.
 */
public class Main {

    /**
     * The version of the framework.
     */
    public static final String VERSION = "1.2";

    private static MainServer mainServer;

    public static MainServer getMainServer() {
        return mainServer;
    }

    /**
     * Returns true if the framework's version is at least the required one.
     */
    public static boolean checkDwarfVersion(String required) {
        StringTokenizer have = new StringTokenizer(VERSION, ".");
        StringTokenizer want = new StringTokenizer(required, ".");
        while (have.hasMoreTokens() || want.hasMoreTokens()) {
            int h = have.hasMoreTokens() ? Integer.parseInt(have.nextToken()) : 0;
            int w = want.hasMoreTokens() ? Integer.parseInt(want.nextToken()) : 0;
            if (h != w) {
                return h > w;
            }
        }
        return true;
    }

    /**
     * Loads, initializes and starts the service tree of a configuration file.
     * @return the root of the tree
     */
    public static MainServer start(File file) throws Exception {
        MainServer server = XMLConfiguration.load(file);
        mainServer = server;
        server.init(null);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar dwarf-mail.jar CONFIG.xml");
            System.exit(2);
        }
        final MainServer server;
        try {
            server = start(new File(args[0]));
        } catch (Exception e) {
            StringBuffer sb = new StringBuffer("Error while starting: ").append(e.getMessage());
            for (Throwable t = e.getCause(); t != null; t = t.getCause()) {
                sb.append(": ").append(t.getMessage());
            }
            System.err.println(sb);
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        Writer out = new OutputStreamWriter(System.out);
        Subject subject = new Subject();
        String line;
        while ((line = in.readLine()) != null) {
            server.getConsole().execute(subject, line, out);
        }
        // the services go on running after the input ends
        Thread.currentThread().join();
    }
}
