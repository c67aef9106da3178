package SK.almevik.dwarf.mail.store.event;

import SK.almevik.dwarf.mail.store.MailFolder;

/**
 * Mail folder event.
 *
 */
public class FolderEvent extends MailEvent {
    /** Folder created event type. */
    public static final int CREATED = 0;
    /** Folder renamed event type. */
    public static final int RENAMED = 1;
    /** Folder deleted event type. */
    public static final int DELETED = 2;
    /** Folder opened event type. */
    public static final int OPENED = 3;
    /** Folder closed event type. */
    public static final int CLOSED = 4;

    /**
     * Null unless the four-argument constructor was given a name; getOriginalName returns it
     * unchanged.
     */
    private String originalName;

    /**
     * Leaves the original name null.
     */
    public FolderEvent(MailFolder source, String user, int type) {
        this(source, user, type, null);
    }

    /**
     * The type is expected to be one of the constants above; it is not checked here.
     */
    public FolderEvent(MailFolder source, String user, int type,
            String originalName) {

        super(source, user, type);
        this.originalName = originalName;
    }

    /**
     * Return the original folder name.
     *
     */
    public String getOriginalName() {
        return originalName;
    }
}
