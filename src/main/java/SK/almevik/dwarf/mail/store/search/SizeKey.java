package SK.almevik.dwarf.mail.store.search;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.MailMessage;

/**
 * Search key for message sizes.
 *
 */
public class SizeKey extends SearchKey {
    /** Smaller search type. */
    public static final int SMALLER = 0;
    /** Larger search type. */
    public static final int LARGER = 1;

    protected long size;

    private static final String[] TYPES = {"SMALLER", "LARGER"};

    /**
     * Constructor.
     *
     * @param type Search key type.
     * @param size Size value.
     */
    public SizeKey(int type, long size) {
        super(type);
        if (type != SMALLER && type != LARGER)
            throw new IllegalArgumentException("Invalid type: " + type);
        this.size = size;
    }

    /**
     * Return size value.
     *
     */
    public long getSize() {
        return size;
    }

    /**
     * Comparisons are strict: a message of exactly size matches neither SMALLER nor LARGER.
     */
    public boolean match(MailMessage message) throws MailException {
        if (type == SMALLER)
            return (message.getSize() < size);
        else
        if (type == LARGER)
            return (message.getSize() > size);

        // Reached only if the protected type was changed after construction, since the constructor
        // allows just the two types.
        throw new MailException("Invalid type: " + type);
    }

    public String toString() {
        return super.toString() + "(" + TYPES[type] + ", " + size + ")";
    }
}
