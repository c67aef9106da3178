package SK.almevik.dwarf.mail.imap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats of IMAP.
 */
public class IMAPUtils {

    /**
     * Formats an internal date as <code>dd-MMM-yyyy HH:mm:ss Z</code>.
     */
    public static String formatDateTime(long time) {
        return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date(time));
    }

    /**
     * Parses a search date written as <code>d-MMM-yyyy</code>.
     */
    public static long parseDate(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("d-MMM-yyyy", Locale.ENGLISH);
        format.setLenient(false);
        return format.parse(date).getTime();
    }
}
