package SK.almevik.dwarf.mail.store.search;

import SK.almevik.dwarf.mail.MailConstants;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.mime.MimePart;
import SK.almevik.dwarf.mail.mime.MimeUtility;
import SK.almevik.dwarf.mail.store.MailMessage;
import SK.almevik.dwarf.utils.io.SafeLineReader;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Search key for message text.
 *
 */
public class TextKey extends SearchKey {
    /** Substring search type. */
    public static final int SUBSTRING = 0;
    /** Word search type. */
    public static final int WORD = 1;
    /** Partial word search type. */
    public static final int PARTIAL = 2;

    protected String text;
    protected String charset;
    protected boolean header;
    private Matcher matcher;

    private static final String[] TYPES = {"SUBSTRING", "WORD", "PARTIAL"};

    /**
     * Create a simple substring key.
     *
     * @param text Text that must be contained in the search section.
     * @param charset Default encoding of text sections.
     * @param header Whether to search headers.
     */
    public TextKey(String text, String charset, boolean header) {
        this(SUBSTRING, text, charset, header);
    }

    /**
     * Create a text key.
     *
     * @param type Search key type.
     * @param text Text that must be contained in the search section.
     * @param charset Default encoding of text sections.
     * @param header Whether to search headers.
     */
    public TextKey(int type, String text, String charset, boolean header) {
        super(type);
        if (type != SUBSTRING && type != WORD && type != PARTIAL)
            throw new IllegalArgumentException("Invalid type: " + type);
        this.text = text;
        this.charset = charset;
        this.header = header;
        String pattern = Pattern.quote(text);
        switch (type) {
        case SUBSTRING:
            // Matcher.matches must cover the whole line, hence ".*" on both sides. For "cat", WORD
            // matches "the cat sat" but not "category", while PARTIAL also accepts "category".
            pattern = ".*" + pattern + ".*";
            break;
        case WORD:
            pattern = ".*\\b" + pattern + "\\b.*";
            break;
        case PARTIAL:
            pattern = ".*\\b\\w*" + pattern + "\\w*\\b.*";
            break;
        }
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        matcher = p.matcher("");
    }

    /**
     * Return search text.
     *
     */
    public String getText() {
        return text;
    }

    /**
     * Return default charset.
     *
     */
    public String getCharset() {
        return charset;
    }

    /**
     * Whether headers are searched.
     *
     */
    public boolean getSearchHeader() {
        return header;
    }

    /**
     * The search starts at the message's root part; the recursion below handles nesting.
     */
    public boolean match(MailMessage message) throws MailException {
        return match(message.getMimePart());
    }

    private boolean match(MimePart part) throws MailException {
        // This check runs at every level of the recursion, so with header set, the headers of
        // nested parts are searched too.
        if (header) {
            Iterator it = part.getHeaderNames();
            while (it.hasNext()) {
                String value = part.getHeader((String)it.next(), "\r\n");
                value = MimeUtility.decodeHeader(value);
                // '.' in the pattern does not match CR or LF, so a multi-line value is split and
                // each line is matched on its own.
                if (value.indexOf("\r\n") == -1) {
                    matcher.reset(value);
                    if (matcher.matches())
                        return true;
                }
                else {
                    StringTokenizer st = new StringTokenizer(value, "\r\n");
                    while (st.hasMoreTokens()) {
                        matcher.reset(st.nextToken());
                        if (matcher.matches())
                            return true;
                    }
                }
            }
        }
        // A multipart matches if any child does, and a message/rfc822 part is searched through its
        // first inner part.
        if (part.isMimeType("multipart/*")) {
            int n = part.getMimePartCount();
            for (int i = 0; i < n; i++) {
                if (match(part.getMimePart(i)))
                    return true;
            }
        }
        else
        if (part.isMimeType("message/rfc822"))
            return match(part.getMimePart(0));
        else
        if (part.isMimeType("text/*")) {
            SafeLineReader in = null;
            try {
                // The key's default charset applies unless Content-Type names one.
                String enc = charset;
                String type = part.getHeader("Content-Type", null);
                if (type != null) {
                    // For 'text/plain; charset="utf-8"; format=flowed', the code takes the text
                    // after "charset=" (8 characters), cuts it at ';' and strips the quotes,
                    // leaving utf-8.
                    int i = type.toLowerCase().indexOf("charset=");
                    if (i > 0) {
                        enc = type.substring(i + 8);
                        i = enc.indexOf(';');
                        if (i > 0)
                            enc = enc.substring(0, i);
                        if (enc.charAt(0) == '"')
                            enc = enc.substring(1, enc.length() - 1);
                    }
                }
                in = new SafeLineReader(part.getDecodedInputStream(),
                        false, MailConstants.MAIL_MAX_LINE_LENGTH, enc);
                String line;
                while ((line = in.readLine()) != null) {
                    matcher.reset(line);
                    if (matcher.matches())
                        return true;
                }
            }
            catch (Exception e) {
                // Any failure, such as an unknown charset or a read error, is rethrown as a
                // MailException.
                throw new MailException("Error while searching message", e);
            }
            finally {
                // in is still null if the failure happened before the reader was built; the empty
                // catch also absorbs the resulting NullPointerException.
                try {
                    in.close();
                }
                catch (Exception e) {}
            }
        }
        // Parts of any other type, and multiparts with no matching child, do not match.
        return false;
    }

    public String toString() {
        return super.toString() + "(" + TYPES[type] + ", \"" +
                text + "\", " + header + ")";
    }
}
