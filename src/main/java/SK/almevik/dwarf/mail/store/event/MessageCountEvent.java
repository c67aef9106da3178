package SK.almevik.dwarf.mail.store.event;

import SK.almevik.dwarf.mail.store.MailFolder;
import SK.almevik.dwarf.mail.store.MailMessage;

/**
 * Message count event.
 *
 */
public class MessageCountEvent extends MailEvent {
    /** Messages added event type. */
    public static final int ADDED = 0;
    /** Messages removed event type. */
    public static final int REMOVED = 1;

    private MailMessage[] messages;

    public MessageCountEvent(MailFolder source, String user, int type,
            MailMessage[] messages) {

        super(source, user, type);
        // The array is kept as given, not copied, so later changes to it show through getMessages.
        this.messages = messages;
    }

    /**
     * Return the affected messages.
     *
     */
    public MailMessage[] getMessages() {
        return messages;
    }
}
