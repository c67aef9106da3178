package SK.almevik.dwarf.main;

/**
 * Signals that a console command failed; the console prints its message.
 */
public class CommandException extends Exception {

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommandException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
