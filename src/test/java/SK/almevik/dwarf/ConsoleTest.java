/*
 * Builds a MainServer with two GenericServers, a and b. a holds Echo commands x and y; b holds an
 * x and a Reportable service. The tree is initialised, then console lines are run through execute
 * into a StringWriter. The tests check command lookup by bare name or parent/name, the error
 * texts, help, report, and console login and logout.
 */
package SK.almevik.dwarf;

import SK.almevik.dwarf.auth.AuthId;
import SK.almevik.dwarf.auth.login.BasicCallbackHandler;
import SK.almevik.dwarf.main.Command;
import SK.almevik.dwarf.main.CommandException;
import SK.almevik.dwarf.main.MainServer;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.junit.Before;
import org.junit.Test;

/**
 * Command resolution and the built-in commands of the console, and its login.
 */
public class ConsoleTest {

    /** Echoes its parent and arguments, or fails on "fail". */
    public static class Echo extends Command {
        public Echo(String name) { super(name); }
        public String getDescription() { return "echoes " + getName(); }
        public void printHelp(PrintWriter out) { out.println("usage: " + getName() + " args"); }
        /**
         * A first argument of fail throws CommandException, which the console prints as Error:
         * followed by its message.
         */
        protected void execute(Subject s, Service parent, String[] args, Writer out) throws CommandException {
            if (args.length > 0 && args[0].equals("fail")) {
                throw new CommandException("failed on purpose");
            }
            // Output is the parent's name, a colon, then the arguments joined with commas. With no
            // arguments it is just "a:".
            new PrintWriter(out, true).println(parent.getName() + ":" + String.join(",", args));
        }
    }

    /** A live handler reporting itself. */
    public static class Live extends GenericService implements Reportable {
        public Live(String name) { super(name); }
        public String report() { return getName() + ": busy"; }
    }

    private MainServer root;

    @Before
    public void setUp() throws Exception {
        root = new MainServer("dwarf");
        GenericServer a = new GenericServer("a");
        GenericServer b = new GenericServer("b");
        a.addService(new Echo("x"));
        a.addService(new Echo("y"));
        b.addService(new Echo("x"));
        b.addService(new Live("b-1"));
        root.addService(a);
        root.addService(b);
        // Each test runs against this freshly initialised tree, so no console state carries over
        // between tests.
        root.init(null);
    }

    /**
     * The output is trimmed, so trailing line ends are dropped and a line that prints nothing
     * yields an empty string.
     */
    private String run(String line) throws Exception {
        StringWriter out = new StringWriter();
        root.getConsole().execute(new Subject(), line, out);
        return out.toString().trim();
    }

    @Test
    public void resolvesCommandsByNameOrParentAndName() throws Exception {
        assertEquals("a:1,2", run("y 1 2"));
        assertEquals("b:", run("b/x"));
        // x exists under both a and b, so a bare x is ambiguous. y exists only under a, so a bare
        // y resolves, but b/y is unknown because b has no y.
        assertEquals("Error: Ambiguous command: x (use parentName/x)", run("x"));
        assertEquals("Error: Unknown command: z", run("z"));
        assertEquals("Error: Unknown command: y", run("b/y"));
        assertEquals("Error: failed on purpose", run("y fail"));
        assertEquals("a:", run("y"));
        // A blank line runs nothing and prints nothing.
        assertEquals("", run("   "));
    }

    @Test
    public void helpListsCommandsAndPrintsUsage() throws Exception {
        String help = run("help");
        assertTrue(help, help.contains("a/x - echoes x"));
        assertTrue(help, help.contains("a/y - echoes y"));
        assertTrue(help, help.contains("b/x - echoes x"));
        // help with a name prints only that command's printHelp text.
        assertEquals("usage: y args", run("help y"));
        assertEquals("Error: Unknown command: nosuch", run("help nosuch"));
    }

    @Test
    public void reportPrintsEveryReportableService() throws Exception {
        // Only b-1 implements Reportable; the Echo commands do not, so report prints a single
        // line.
        assertEquals("b-1: busy", run("report"));
    }

    @Test
    public void loginChecksTheConsolePasswordFile() throws Exception {
        Subject subject = new Subject();
        // A successful console login adds one principal to the subject. Logout with the returned
        // AuthId removes it again.
        AuthId id = root.getConsole().login(subject, new BasicCallbackHandler("admin", "changeit".toCharArray()));
        assertEquals(1, subject.getPrincipals().size());
        root.getConsole().logout(id, subject);
        assertEquals(0, subject.getPrincipals().size());
        try {
            // A wrong password must fail with LoginException and add nothing.
            root.getConsole().login(new Subject(), new BasicCallbackHandler("admin", "wrong".toCharArray()));
            fail("wrong password accepted");
        } catch (LoginException e) {
            // expected
        }
    }
}
