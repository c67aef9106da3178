/*
 * A MailException subtype for bad addresses; both constructors pass the message, and the cause
 * when given, straight to MailException.
 */
package SK.almevik.dwarf.mail.mime;

import SK.almevik.dwarf.mail.MailException;

/**
 * Signals an invalid e-mail address.
 */
public class AddressException extends MailException {

    public AddressException(String message) {
        super(message);
    }

    public AddressException(String message, Throwable cause) {
        super(message, cause);
    }
}
