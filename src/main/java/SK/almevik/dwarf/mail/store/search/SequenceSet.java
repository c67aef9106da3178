/*
 * Parses a sequence string such as "1,3:5,*" into single values and inclusive ranges, then tests a
 * message by its sequence number or its UID. The two-argument constructor fixes the value that '*'
 * stands for from the folder's state at that moment, so it must run before init parses the string.
 * Single values and ranges are kept in separate arrays, with ranges stored as flat lo/hi pairs.
 */
package SK.almevik.dwarf.mail.store.search;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.MailFolder;
import SK.almevik.dwarf.mail.store.MailMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Message sequence set.
 *
 */
public class SequenceSet {
    private MailFolder folder;
    private boolean uid;
    private String set;
    private long upperBound;
    private long[] numbers;
    private long[] ranges;

    /**
     * Constructor.
     *
     * @param folder Mail folder.
     * @param uid Whether to work with UIDs.
     * @param set Message sequence.
     */
    public SequenceSet(MailFolder folder, boolean uid,
            String set) throws MailException {

        this(folder, uid);

        init(set);
    }

    protected SequenceSet(MailFolder folder, boolean uid)
            throws MailException {

        this.folder = folder;
        this.uid = uid;
        // For sequence numbers, '*' is the message count. For UIDs it is the largest UID present,
        // so UIDs 4, 9 and 7 make '*' equal 9. In an empty folder it is the folder's next UID.
        upperBound = folder.getMessageCount();
        if (uid) {
            if (upperBound == 0)
                upperBound = folder.getNextUID();
            else {
                upperBound = 0;
                MailMessage[] msgs = folder.getMessages();
                int n = msgs.length;
                for (int i = 0; i < n; i++) {
                    long l = msgs[i].getUID();
                    if (l > upperBound)
                        upperBound = l;
                }
            }
        }
    }

    /**
     * Match message against this message sequence set.
     *
     * @param message Message to match.
     * @return true if message and this set match, false otherwise.
     */
    public boolean match(MailMessage message) {
        // The uid flag chosen at construction decides which identifier every comparison uses.
        long l = (uid ? message.getUID() : message.getNumber());

        if (numbers != null) {
            int n = numbers.length;
            for (int i = 0; i < n; i++) {
                if (numbers[i] == l)
                    return true;
            }
        }
        if (ranges != null) {
            int n = ranges.length;
            for (int i = 0; i < n; i++) {
                // The i++ inside the condition steps past the low end, so each pass reads one
                // pair: for ranges {2,5,8,10} it checks 2..5 and then 8..10.
                if (l >= ranges[i++] && l <= ranges[i])
                    return true;
            }
        }
        return false;
    }

    public String toString() {
        return set;
    }

    /**
     * Tokens are split on commas and trimmed. A token that is neither '*' nor a number makes
     * Long.parseLong throw NumberFormatException.
     */
    protected void init(String set) throws MailException {
        this.set = set;
        List numList = null;
        List rngList = null;
        StringTokenizer st = new StringTokenizer(set, ",");
        while (st.hasMoreTokens()) {
            String range = st.nextToken().trim();
            int i = range.indexOf(':');
            // i > 0 needs text before the colon; a token such as ":5" falls through to the
            // single-value path and fails to parse.
            if (i > 0) {
                if (rngList == null)
                    rngList = new ArrayList();
                String s = range.substring(0, i);
                long lo = (s.equals("*") ? upperBound : Long.parseLong(s));
                s = range.substring(i + 1);
                long hi = (s.equals("*") ? upperBound : Long.parseLong(s));
                // Endpoints are swapped so that "9:3" is stored as 3..9; with '*' equal to 7,
                // "*:2" becomes 2..7.
                if (lo > hi) {
                    long l = lo;
                    lo = hi;
                    hi = l;
                }
                rngList.add(new Long(lo));
                rngList.add(new Long(hi));
                continue;
            }
            if (numList == null)
                numList = new ArrayList();
            long l = (range.equals("*") ? upperBound : Long.parseLong(range));
            numList.add(new Long(l));
        }
        // An array stays null when no token of its kind appeared, and match skips null arrays, so
        // an empty string matches nothing.
        if (rngList != null) {
            ranges = new long[rngList.size()];
            int n = ranges.length;
            for (int i = 0; i < n; i++)
                ranges[i] = ((Long)rngList.get(i)).longValue();
        }
        if (numList != null) {
            numbers = new long[numList.size()];
            int n = numbers.length;
            for (int i = 0; i < n; i++)
                numbers[i] = ((Long)numList.get(i)).longValue();
        }
    }
}
