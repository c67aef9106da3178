package SK.almevik.dwarf.mail.mime;

import SK.almevik.dwarf.mail.MailException;

/**
 * Exception thrown by the MIME package.
 *
 */
public class MimeException extends MailException {

    /** Line number on which the parsing error occurred. */
    private int line;

    /**
     * Creates an exception with the specified detail message.
     * @param message the detail message
     */
    public MimeException(String message) {
        // A line of -1 means no line number is known, and getMessage then appends nothing.
        this(message, -1);
    }
    
    /**
     * Creates an exception with the specified detail message and line number
     * @param message the detail message
     * @param line the line number
     */
    public MimeException(String message, int line) {
        super(message);
        this.line = line;
    }
    
    /**
     * Creates an exception with the specified detail message and a nested throwable.
     * @param message the detail message
     * @param cause the cause
     */
    public MimeException(String message, Throwable cause) {
        // Exceptions wrapping a cause also start without a line number.
        this(message, cause, -1);
    }
    
    /**
     * Creates an exception with the specified detail message, a nested throwable
     * and the line number.
     * @param message the detail message
     * @param cause the cause
     * @param line the line number
     */
    public MimeException(String message, Throwable cause, int line) {
        super(message, cause);
        this.line = line;
    }
    
    /**
     * Returns the line number.
     * @return the line number
     */
    public int getLineNumber() {
        return line;
    }
    
    /**
     * Returns the detail message of this exception. If the line number is set,
     * the number is appended to the message.
     * @return the detail message
     */
    public String getMessage() {
        String s = super.getMessage();
        if (line != -1) {
            // For example, "Bad header" with line 12 becomes "Bad header on line 12".
            s += " on line " + line;
        }
        return s;
    }
    
}
