/*
 * Executes console command lines against the service tree under a MainServer. A line is split on
 * white space; the first word picks the built-in help or report, or a Command found by walking the
 * tree, and the other words become arguments. collect gathers every Command below the root, and
 * findCommand narrows these by name and optional parent name. A CommandException from any of these
 * steps is printed to the same output instead of being thrown. login and logout use a JAAS
 * LoginContext under the console entry, which the AuthId carries between them.
 */
package SK.almevik.dwarf.main;

import SK.almevik.dwarf.Reportable;
import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.auth.AuthId;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Executes command lines on the {@link Command} services of the tree. The
 * first word names the command, as <code>name</code> or, where two share a
 * name, as <code>parentName/name</code>; the others are its arguments.
 * Built in are <code>help</code>, <code>help NAME</code> and
 * <code>report</code>.
 */
public class Console {

    /**
     * The JAAS login configuration entry of console users.
     */
    public static final String LOGIN_CONFIG = "console";

    /**
     * Root of the tree searched for commands and walked by report.
     */
    private MainServer root;

    Console(MainServer root) {
        this.root = root;
    }

    /**
     * Logs a console user in.
     * @throws LoginException if the login fails
     */
    public AuthId login(Subject subject, CallbackHandler handler) throws LoginException {
        LoginContext lc = new LoginContext(LOGIN_CONFIG, subject, handler);
        lc.login();
        return new AuthId(lc);
    }

    public void logout(AuthId id, Subject subject) throws LoginException {
        id.getLoginContext().logout();
    }

    /**
     * Executes a command line; a failure is written to the output.
     */
    public void execute(Subject subject, String line, Writer out) throws IOException {
        // The default delimiters split on spaces, tabs and line breaks, so runs of white space
        // count as one separator.
        StringTokenizer st = new StringTokenizer(line);
        // A blank or all-white-space line produces no output at all.
        if (!st.hasMoreTokens()) {
            return;
        }
        String name = st.nextToken();
        String[] args = new String[st.countTokens()];
        for (int i = 0; i < args.length; i++) {
            args[i] = st.nextToken();
        }
        // The command gets the raw writer, while errors, help and report go through this
        // auto-flushing wrapper around it.
        PrintWriter pw = new PrintWriter(out, true);
        try {
            if (name.equals("help")) {
                help(args, pw);
            } else if (name.equals("report")) {
                report(root, pw);
            } else {
                // An unknown or ambiguous name throws here and ends up in the catch below as an
                // error line.
                Command cmd = findCommand(name);
                cmd.execute(subject, cmd.getParent(), args, out);
            }
        } catch (CommandException e) {
            pw.println("Error: " + e.getMessage());
        }
        // Flushing the wrapper also flushes the underlying writer, pushing out whatever a command
        // wrote to it.
        pw.flush();
    }

    private void help(String[] args, PrintWriter out) throws CommandException {
        // Only the first argument is used, and it may be qualified as parentName/name.
        if (args.length > 0) {
            findCommand(args[0]).printHelp(out);
            return;
        }
        out.println("help - lists the commands, or prints the usage of one");
        out.println("report - reports the state of the services");
        List commands = new ArrayList();
        collect(root, commands);
        for (int i = 0; i < commands.size(); i++) {
            Command cmd = (Command)commands.get(i);
            // Listed commands are always qualified with their parent's name, so the listing can be
            // typed back in.
            out.println(cmd.getParent().getName() + "/" + cmd.getName() + " - " + cmd.getDescription());
        }
    }

    /**
     * Depth-first walk: a service that is both Reportable and a Server is reported first and then
     * searched; the root itself is not reported.
     */
    private void report(Server server, PrintWriter out) {
        List services = server.getServices();
        for (int i = 0; i < services.size(); i++) {
            Object service = services.get(i);
            if (service instanceof Reportable) {
                out.println(((Reportable)service).report());
            }
            if (service instanceof Server) {
                report((Server)service, out);
            }
        }
    }

    /**
     * Finds a command by <code>name</code> or <code>parentName/name</code>.
     * @throws CommandException if none or more than one is found
     */
    Command findCommand(String name) throws CommandException {
        String parentName = null;
        // The split is at the first slash: "smtp/stats" gives parentName "smtp" and name "stats";
        // without a slash, parentName stays null and any parent matches.
        int p = name.indexOf('/');
        if (p > -1) {
            parentName = name.substring(0, p);
            name = name.substring(p + 1);
        }
        List commands = new ArrayList();
        collect(root, commands);
        Command found = null;
        int count = 0;
        for (int i = 0; i < commands.size(); i++) {
            Command cmd = (Command)commands.get(i);
            if (cmd.getName().equals(name)
                    && (parentName == null || cmd.getParent().getName().equals(parentName))) {
                // found holds the last match, but it is returned only when exactly one matched.
                found = cmd;
                count++;
            }
        }
        if (count == 0) {
            throw new CommandException("Unknown command: " + name);
        }
        if (count > 1) {
            throw new CommandException("Ambiguous command: " + name + " (use parentName/" + name + ")");
        }
        return found;
    }

    private static void collect(Server server, List commands) {
        List services = server.getServices();
        for (int i = 0; i < services.size(); i++) {
            Service service = (Service)services.get(i);
            // A Command is collected and not searched further; only non-command Servers are walked
            // into.
            if (service instanceof Command) {
                commands.add(service);
            } else if (service instanceof Server) {
                collect((Server)service, commands);
            }
        }
    }
}
