package SK.almevik.dwarf.mail.store.event;

import SK.almevik.dwarf.mail.store.MailFolder;

import java.util.EventObject;

/**
 * Mail event.
 *
 */
public abstract class MailEvent extends EventObject {
    protected final String user;
    protected final int type;

    /**
     * EventObject stores the source and rejects a null one; taking a MailFolder here keeps the
     * cast in getSourceFolder valid.
     */
    public MailEvent(MailFolder source, String user, int type) {
        super(source);
        this.user = user;
        this.type = type;
    }

    /**
     * Return the source mail folder.
     *
     */
    public MailFolder getSourceFolder() {
        return (MailFolder)source;
    }

    /**
     * Return the affected user.
     *
     */
    public String getUser() {
        return user;
    }

    /**
     * Return the event type.
     *
     */
    public int getType() {
        return type;
    }
}
