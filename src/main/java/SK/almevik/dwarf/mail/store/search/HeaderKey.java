package SK.almevik.dwarf.mail.store.search;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.mime.MimeUtility;
import SK.almevik.dwarf.mail.store.MailMessage;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Search key for message headers.
 *
 */
public class HeaderKey extends SearchKey {
    /** Presence search type. */
    public static final int PRESENCE = 0;
    /** Substring search type. */
    public static final int SUBSTRING = 1;
    /** Word search type. */
    public static final int WORD = 2;
    /** Partial word search type. */
    public static final int PARTIAL = 3;

    protected String name;
    protected String value;
    /**
     * One Matcher per key, reused through reset, so one key must not be matched from two threads
     * at once.
     */
    private Matcher matcher;

    private static final String[] TYPES = {"PRESENCE", "SUBSTRING", "WORD",
        "PARTIAL"};

    /**
     * Create a header key for simple presence search.
     *
     * @param name Header name.
     */
    public HeaderKey(String name) {
        this(PRESENCE, name, null);
    }

    /**
     * Create a header key for substring search.
     *
     * @param name Header name.
     * @param value Header value to match.
     */
    public HeaderKey(String name, String value) {
        this(SUBSTRING, name, value);
    }

    /**
     * Create a header key.
     *
     * @param type Search key type.
     * @param name Header name.
     * @param value Header value to match.
     */
    public HeaderKey(int type, String name, String value) {
        super(type);
        if (type != PRESENCE && type != SUBSTRING && type != WORD &&
                type != PARTIAL)

            throw new IllegalArgumentException("Invalid type: " + type);
        this.name = name;
        this.value = value;
        if (type != PRESENCE) {
            // Pattern.quote makes the value literal, so "a.b" matches only a real dot, not any
            // character, and a "\E" in it is matched as written.
            String pattern = Pattern.quote(value);
            switch (type) {
            case SUBSTRING:
                pattern = ".*" + pattern + ".*";
                break;
            case WORD:
                // With "mail", WORD matches "Re: Mail list" but not "email"; CASE_INSENSITIVE lets
                // case differ.
                pattern = ".*\\b" + pattern + "\\b.*";
                break;
            case PARTIAL:
                // PARTIAL lets the value sit inside a word, so "ell" matches "Hello world".
                pattern = ".*\\b\\w*" + pattern + "\\w*\\b.*";
                break;
            }
            Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            // PRESENCE keys leave matcher null; match returns before it would be used.
            matcher = p.matcher("");
        }
    }

    /**
     * Return header name.
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Return header value.
     *
     */
    public String getValue() {
        return value;
    }

    public boolean match(MailMessage message) throws MailException {
        String[] headers = message.getMimePart().getHeader(name);
        // An absent header fails every type, PRESENCE included.
        if (headers.length == 0)
            return false;

        if (type == PRESENCE)
            return true;

        // An empty value matches any present header without running the pattern.
        if (value.length() == 0)
            return true;

        int n = headers.length;
        for (int i = 0; i < n; i++) {
            String header = MimeUtility.decodeHeader(headers[i]);
            // matches() needs the whole input and "." does not cross line breaks, so folded
            // headers are tested one line at a time, and any matching line is enough.
            if (header.indexOf("\r\n") == -1) {
                matcher.reset(header);
                if (matcher.matches())
                    return true;
            }
            else {
                StringTokenizer st = new StringTokenizer(header, "\r\n");
                while (st.hasMoreTokens()) {
                    matcher.reset(st.nextToken());
                    if (matcher.matches())
                        return true;
                }
            }
        }
        return false;
    }

    public String toString() {
        return super.toString() + "(" + TYPES[type] + ", \"" +
                name + "\"" + (type != PRESENCE ? ", \"" + value + "\")" : ")");
    }
}
