package SK.almevik.dwarf.mail.store.search;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.MailMessage;

import java.util.Date;

/**
 * Base abstract date key.
 *
 */
public abstract class DateKey extends SearchKey {
    /** Before search type. */
    public static final int BEFORE = 0;
    /** On search type. */
    public static final int ON = 1;
    /** Since search type. */
    public static final int SINCE = 3;

    /**
     * Milliseconds since the epoch, compared directly with getTime(message).
     */
    protected long time;

    private static final String[] TYPES = {"BEFORE", "ON", "SINCE"};

    /**
     * Constructor.
     *
     * @param type Search key type.
     * @param time Time to match.
     */
    public DateKey(int type, long time) {
        super(type);
        // SINCE is 3, not 2, so the check lists the three constants rather than testing a range.
        if (type != BEFORE && type != ON && type != SINCE)
            throw new IllegalArgumentException("Invalid type: " + type);
        this.time = time;
    }

    /**
     * Return time to match.
     *
     */
    public long getTime() {
        return time;
    }

    public boolean match(MailMessage message) throws MailException {
        long t = getTime(message);

        // -1 means no date is available; such messages never match, whatever the type.
        if (t == -1)
            return false;

        switch (type) {
        case BEFORE:
            return (t < time);
        case ON:
            // ON matches the whole day that time starts.
            return (t >= time && t < time + 24 * 60 * 60 * 1000L);
        case SINCE:
            return (t >= time);
        }
        throw new MailException("Invalid type: " + type);
    }

    public String toString() {
        // SINCE is 3, but its name is the third entry of TYPES
        return super.toString() + "(" + TYPES[type == SINCE ? 2 : type] +
                ", \"" + new Date(time) + "\")";
    }

    /**
     * Must return milliseconds, or -1 when the message has no usable date.
     */
    protected abstract long getTime(MailMessage message) throws MailException;
}
