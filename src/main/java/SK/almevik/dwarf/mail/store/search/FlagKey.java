package SK.almevik.dwarf.mail.store.search;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.MailFlag;
import SK.almevik.dwarf.mail.store.MailMessage;

/**
 * Search key for message flags.
 *
 */
public class FlagKey extends SearchKey {
    /** Set search type. */
    public static final int SET = 0;
    /** Unset search type. */
    public static final int UNSET = 1;

    protected MailFlag flag;

    private static final String[] TYPES = {"SET", "UNSET"};

    /**
     * Create a flag key.
     *
     * @param type Search key type.
     * @param flag Flag value.
     */
    public FlagKey(int type, MailFlag flag) {
        super(type);
        if (type != SET && type != UNSET)
            throw new IllegalArgumentException("Invalid type: " + type);
        this.flag = flag;
    }

    /**
     * Return flag used for search.
     *
     */
    public MailFlag getFlag() {
        return flag;
    }

    public boolean match(MailMessage message) throws MailException {
        // SET matches when the flag is set and UNSET when it is clear; UNSET on a message that has
        // the flag returns false.
        return (message.isSet(flag) == (type == SET));
    }

    public String toString() {
        // TYPES is indexed directly by type, which the constructor limits to 0 or 1.
        return super.toString() + "(" + TYPES[type] + ", \"" +
                flag + "\")";
    }
}
