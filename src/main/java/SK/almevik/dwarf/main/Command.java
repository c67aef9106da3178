package SK.almevik.dwarf.main;

import SK.almevik.dwarf.GenericService;
import SK.almevik.dwarf.Service;

import java.io.PrintWriter;
import java.io.Writer;

import javax.security.auth.Subject;

/**
 * A console command: a service found by the {@link Console} by its name.
 */
public abstract class Command extends GenericService {

    public Command(String name) {
        super(name);
    }

    /**
     * Returns a one line description, listed by <code>help</code>.
     */
    public abstract String getDescription();

    /**
     * Prints the usage, shown by <code>help NAME</code>.
     */
    public abstract void printHelp(PrintWriter out);

    /**
     * Executes the command.
     * @param subject the subject of the console session
     * @param parent the parent service of this command
     * @param args the words after the command name
     * @param out the console output
     * @throws CommandException if the command fails
     */
    protected abstract void execute(Subject subject, Service parent, String[] args,
            Writer out) throws CommandException;
}
