package SK.almevik.dwarf.mail.imap;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting helpers for IMAP responses and arguments (RFC 3501). Strings passed to quote and
 * literal hold one char per byte (ISO8859_1), as LoggedWriter writes them.
 */
public class IMAPUtils {

    /**
     * Formats a time as the IMAP date-time, for example "06-Jan-2020 10:00:00 +0000", in the
     * default time zone.
     */
    public static String formatDateTime(long time) {
        return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date(time));
    }

    /**
     * Parses an IMAP date such as "1-Jan-2020" to the start of that day in the default time zone.
     * The whole string must be a valid date.
     */
    public static long parseDate(String date) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat("d-MMM-yyyy", Locale.ENGLISH);
        df.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = df.parse(date, pos);
        if (d == null || pos.getIndex() != date.length()) {
            throw new ParseException("Unparseable date: " + date, pos.getErrorIndex());
        }
        return d.getTime();
    }

    /**
     * Gives NIL for null, a quoted string when the text allows one, else a literal.
     */
    public static String quote(String s) {
        if (s == null) {
            return "NIL";
        }
        StringBuffer sb = new StringBuffer(s.length() + 2);
        sb.append('"');
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            // CR, LF, NUL and 8-bit chars may not appear in a quoted string.
            if (c == '\r' || c == '\n' || c == 0 || c > 127) {
                return literal(s);
            }
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    /**
     * Gives the literal "{n}" CRLF followed by the text.
     */
    public static String literal(String s) {
        return "{" + s.length() + "}\r\n" + s;
    }
}
