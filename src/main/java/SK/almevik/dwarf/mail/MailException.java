package SK.almevik.dwarf.mail;

/**
 * Signals an error of a mail store, protocol or message.
 */
public class MailException extends Exception {

    public MailException(String message) {
        super(message);
    }

    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
