/*
 * Wraps a single message from a folder together with the acting user; unlike the other events it
 * takes no type argument.
 */
package SK.almevik.dwarf.mail.store.event;

import SK.almevik.dwarf.mail.store.MailFolder;
import SK.almevik.dwarf.mail.store.MailMessage;

/**
 * Message flag event.
 *
 */
public class MessageFlagEvent extends MailEvent {
    private MailMessage message;

    public MessageFlagEvent(MailFolder source, String user,
            MailMessage message) {

        // The type is fixed at 0, so getType never tells these events apart.
        super(source, user, 0);
        this.message = message;
    }

    /**
     * Return the affected message.
     *
     */
    public MailMessage getMessage() {
        return message;
    }
}
