/*
 * Tests IMAP SEARCH evaluation. Criteria are split by IMAPSearchKeyList from tokens(), run by
 * folder.search over a folder built with IMAPTestSupport.folder, and the matching sequence numbers
 * are joined with spaces. The cases cover combined keys, strict date parsing, header, body and
 * text matching across charsets, and sequence versus UID sets after an expunge. A last test checks
 * IMAPUtils date parsing, formatting and quoting.
 */
package SK.almevik.dwarf.mail.imap;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.MailFlag;
import SK.almevik.dwarf.mail.store.MailFolder;
import SK.almevik.dwarf.mail.store.MailMessage;

import java.text.ParseException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static SK.almevik.dwarf.mail.imap.IMAPTestSupport.folder;
import static SK.almevik.dwarf.mail.imap.IMAPTestSupport.tokens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class IMAPSearchKeyListTest {

    /**
     * Milliseconds in one day.
     */
    static final long DAY = 86400000L;
    /** 1 Feb 2020 12:00 UTC */
    static final long FEB = 1580558400000L;
    /**
     * The pad line is 109 bytes with its CRLF, so every message built by msg is over 100 bytes.
     */
    static final String PAD = "X-Pad: " + "x".repeat(100) + "\r\n";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    MailFolder folder;

    @Before
    public void store() throws Exception {
        // The folder holds messages numbered 1 to 8. Number 6 is dated 33 days before FEB, before
        // the year begins. Number 7 is built without the pad, so it is the only one under 100
        // bytes.
        folder = folder(dir.getRoot(), new String[] {
            msg("alice@example.com", "Monthly report", "numbers"),
            msg("alice@example.com", "Hello", "please pay the invoice"),
            msg("alice@example.com", "invoice 42", "see subject"),
            msg("alice@example.com", "Monthly report", "numbers"),
            msg("bob@example.com", "report", "numbers"),
            msg("alice@example.com", "report", "old"),
            "From: alice@example.com\r\nSubject: report\r\n\r\nx\r\n",
            msg("alice@example.com", "report", "read")
        }, new long[] {FEB, FEB, FEB, FEB, FEB, FEB - 33 * DAY, FEB, FEB});
        // Number 8 becomes the only SEEN message.
        folder.getMessages()[7].setFlag(MailFlag.SEEN, true);
    }

    static String msg(String from, String subject, String body) {
        return "From: " + from + "\r\nSubject: " + subject + "\r\n" + PAD + "\r\n" + body + "\r\n";
    }

    String search(String criteria) throws Exception {
        return search(criteria, false);
    }

    /** The sequence numbers of the messages selected, as "1 2"; uid as in UID SEARCH. */
    String search(String criteria, boolean uid) throws Exception {
        // uid selects UID SEARCH handling of sequence sets; the charset is the protocol default.
        IMAPSearchKeyList keys = new IMAPSearchKeyList(folder, uid, tokens(criteria),
                IMAPConstants.MAIL_DEFAULT_SEARCH_CHARSET);
        MailMessage[] found = folder.search(keys);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < found.length; i++) {
            sb.append(i > 0 ? " " : "").append(found[i].getNumber());
        }
        return sb.toString();
    }

    @Test
    public void searchSelectsMessages() throws Exception {
        // FROM drops 5, SINCE drops 6, NOT SEEN drops 8 and LARGER 100 drops 7. The OR keeps 1, 2
        // and 4, and 1:3 then leaves 1 and 2.
        assertEquals("1 2", search("FROM alice SINCE 1-Jan-2020 NOT SEEN LARGER 100 (OR SUBJECT report BODY invoice) 1:3"));
    }

    @Test
    public void malformedDate() throws Exception {
        // An impossible day, a weekday name, trailing text and a non-leap-year 29 February must
        // each fail with MailException.
        String[] bad = {"SINCE 32-Jan-2020", "BEFORE Monday", "ON 1-Jan-2020x", "SENTSINCE 29-Feb-2019"};
        for (int i = 0; i < bad.length; i++) {
            try {
                search(bad[i]);
                fail(bad[i]);
            } catch (MailException e) {
                assertEquals("Error while parsing date", e.getMessage());
            }
        }
    }

    @Test
    public void criteria() throws Exception {
        // TEXT also searches headers, so message 3 matches invoice through its subject, while BODY
        // finds only 2. Parenthesised keys are joined by AND, and SUBJECT matches regardless of
        // case. 7:* UNSEEN gives 7 because 8 is seen.
        String[][] cases = {
            {"FROM alice SINCE 1-Jan-2020 NOT SEEN LARGER 100 (OR SUBJECT report BODY invoice)", "1 2 4"},
            {"BODY invoice", "2"},
            {"TEXT invoice", "2 3"},
            {"BEFORE 1-Jan-2020", "6"},
            {"SMALLER 100", "7"},
            {"SEEN", "8"},
            {"OR FROM bob SMALLER 100", "5 7"},
            {"NOT (FROM alice SUBJECT report)", "2 3 5"},
            {"HEADER Subject hello", "2"},
            {"SUBJECT \"monthly report\"", "1 4"},
            {"2,4:5", "2 4 5"},
            {"UID " + folder.getMessages()[2].getUID() + " ALL", "3"},
            {"7:* UNSEEN", "7"},
        };
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][0], cases[i][1], search(cases[i][0]));
        }
    }

    @Test
    public void dayTextCharsetAndUidSearch() throws Exception {
        // Stored through ISO8859_1, these two chars become two bytes that form the UTF-8 encoding
        // of the letter searched for below.
        String utf = "\r\n\r\ndobr\u00c3\u00bd\r\n";
        // The three charset spellings (lower case, mixed case, quoted) must all decode the body
        // the same way.
        folder = folder(dir.newFolder(), new String[] {
            "Date: Sat, 1 Feb 2020 12:00:00 +0000\r\nReceived: from one.example\r\nReceived: from two.example\r\n"
                + "Content-Type: text/plain; charset=utf-8" + utf,
            "Content-Type: text/plain; Charset=UTF-8" + utf,
            "Content-Type: text/plain; CHARSET=\"utf-8\"" + utf,
            "Subject: C:\\Eva\r\n\r\nx\r\n"
        }, new long[] {FEB, FEB - DAY, FEB + DAY, FEB - DAY});
        // ON compares the internal date, where only message 1 has FEB. SENTON compares the Date
        // header, which only message 1 has.
        assertEquals("1", search("ON 1-Feb-2020"));
        assertEquals("1", search("SENTON 1-Feb-2020"));
        // TEXT matches inside a Received header line.
        assertEquals("1", search("TEXT two.example"));
        assertEquals("1 2 3", search("BODY dobr\u00fd"));
        // a backslash and E in the text are matched as written
        assertEquals("4", search("HEADER Subject \"C:\\Eva\" TEXT \"c:\\eva\""));
        // after an expunge #1 has UID 2: a bare set is message numbers, the UID key UIDs
        folder.getMessages()[0].setFlag(MailFlag.DELETED, true);
        folder.expunge();
        // Sequence 1:2 is now UIDs 2 and 3, and UID 3:4 keeps UID 3, which is message 2.
        assertEquals("2", search("1:2 UID 3:4", true));
    }

    @Test
    public void dates() throws ParseException {
        // parseDate gives local midnight. Adding the zone offset yields UTC midnight, 12 hours
        // before FEB's noon.
        assertEquals(FEB - 12 * 3600000L, IMAPUtils.parseDate("1-Feb-2020") + java.util.TimeZone.getDefault().getOffset(FEB));
        String s = IMAPUtils.formatDateTime(FEB);
        assertTrue(s, s.matches("\\d\\d-[A-Z][a-z]{2}-\\d{4} \\d\\d:\\d\\d:\\d\\d [+-]\\d{4}"));
        // The first 11 characters are the day part, and its start must lie within the day before
        // FEB.
        long day = IMAPUtils.parseDate(s.substring(0, 11));
        assertTrue(s, day <= FEB && FEB < day + DAY);
        // Quotes and backslashes are escaped, null becomes NIL, and a string containing CRLF
        // becomes a {3} literal followed by its bytes.
        assertEquals("\"a \\\"b\\\" \\\\\" NIL {3}\r\na\r\n", IMAPUtils.quote("a \"b\" \\") + " " + IMAPUtils.quote(null) + " " + IMAPUtils.quote("a\r\n"));
    }
}
