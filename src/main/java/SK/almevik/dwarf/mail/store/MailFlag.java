package SK.almevik.dwarf.mail.store;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Mailbox message flag.
 *
 *
 * @see FileMailMessage#setFlag(MailFlag,boolean) 
 */
public class MailFlag {

    /**
     * Message was recently delivered or added to the mailbox.
     */
    public static final MailFlag RECENT = new MailFlag("\\Recent");

    /**
     * Message has been answered (to).
     */
    public static final MailFlag ANSWERED = new MailFlag("\\Answered");

    /**
     * Message is scheduled for deletion.
     */
    public static final MailFlag DELETED = new MailFlag("\\Deleted");

    /**
     * Message is flagged or marked.
     */
    public static final MailFlag FLAGGED = new MailFlag("\\Flagged");

    /**
     * Message is a draft.
     */
    public static final MailFlag DRAFT = new MailFlag("\\Draft");

    /**
     * Message has been read.
     */
    public static final MailFlag SEEN = new MailFlag("\\Seen");

    /**
     * Same order as the bit values 1 to 32 used for flag storage.
     */
    private static final List FLAGS = Collections.unmodifiableList(Arrays.asList(
            new MailFlag[] { RECENT, ANSWERED, DELETED, FLAGGED, DRAFT, SEEN }));

    private final String name;

    /**
     * The constructor is private, so these six are the only instances and can be compared with ==.
     */
    private MailFlag(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    public static MailFlag getFlag(String name) {
        // Matching ignores case, and the leading backslash is required. An unknown name gives
        // null; a null name throws NullPointerException.
        name = name.toUpperCase();
        if ("\\RECENT".equals(name)) {
            return RECENT;
        } else if ("\\ANSWERED".equals(name)) {
            return ANSWERED;
        } else if ("\\DELETED".equals(name)) {
            return DELETED;
        } else if ("\\FLAGGED".equals(name)) {
            return FLAGGED;
        } else if ("\\DRAFT".equals(name)) {
            return DRAFT;
        } else if ("\\SEEN".equals(name)) {
            return SEEN;
        }
        return null;
    }

    public static List getFlags() {
        return FLAGS;
    }
}
