/*
 * Checks how FETCH items are parsed and written, using four messages kept in an INBOX of a
 * FileMailStore under a temporary folder. Each test turns an item list into a token chain with
 * IMAPTestSupport.tokens, gets FetchAttribute objects from getAttributes, and has each one write
 * its response to a byte buffer; the outputs are then joined and compared. The whole class runs
 * with the default time zone set to UTC, so INTERNALDATE is shown with +0000. With the seen
 * argument true, a body fetch without PEEK sets \Seen and adds FLAGS at the end; with false, the
 * flag is left alone.
 */
package SK.almevik.dwarf.mail.imap.fetch;

import SK.almevik.dwarf.mail.imap.parser.CommandParseException;
import SK.almevik.dwarf.mail.store.MailFlag;
import SK.almevik.dwarf.mail.store.MailFolder;
import SK.almevik.dwarf.mail.store.MailMessage;
import SK.almevik.dwarf.mail.utils.LoggedWriter;

import java.io.ByteArrayOutputStream;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static SK.almevik.dwarf.mail.imap.IMAPTestSupport.crlf;
import static SK.almevik.dwarf.mail.imap.IMAPTestSupport.folder;
import static SK.almevik.dwarf.mail.imap.IMAPTestSupport.tokens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FetchAttributeTest {

    /**
     * The header ends with an empty element, so crlf ends it with the blank line between header
     * and body.
     */
    static final String HEADER_A = crlf(new String[] {
        "From: Alice Smith <alice@example.com>",
        "To: bob@example.com, \"Carol\" <carol@example.org>",
        "Subject: Monthly report",
        "Date: Mon, 6 Jan 2020 10:00:00 +0000",
        "Message-ID: <m1@example.com>",
        "MIME-Version: 1.0",
        "Content-Type: multipart/mixed; boundary=\"XX\"",
        ""});
    /**
     * Part 1 is 31 bytes over 2 lines and part 2 is 16 bytes, because the CRLF before each
     * delimiter belongs to the delimiter. For example, "Hello Bob,\r\nsee the attachment.\r\n" is
     * 33 bytes, less 2.
     */
    static final String TEXT_A = crlf(new String[] {
        "--XX",
        "Content-Type: text/plain; charset=us-ascii",
        "",
        "Hello Bob,",
        "see the attachment.",
        "--XX",
        "Content-Type: application/octet-stream; name=\"data.bin\"",
        "Content-Transfer-Encoding: base64",
        "Content-Disposition: attachment; filename=\"data.bin\"",
        "",
        "AAECAwQFBgcICQ==",
        "--XX--"});
    /**
     * This is the body of the message/rfc822 part; the tests use INNER.length() - 2, because its
     * last CRLF comes before "--outer--".
     */
    static final String INNER = crlf(new String[] {
        "From: Carol <carol@example.org>",
        "Subject: Inner",
        "Message-ID: <i1@example.org>",
        "",
        "inner text"});
    static final String ALTERNATIVE = crlf(new String[] {
        "--inner",
        "Content-Type: text/plain",
        "",
        "plain",
        "--inner",
        "Content-Type: text/html; charset=utf-8",
        "",
        "<p>html</p>",
        "--inner--"});
    static final String HEADER_N = crlf(new String[] {
        "From: \"Doe, John\" <john@example.com>",
        "Subject: Nested",
        "Content-Type: multipart/mixed; boundary=outer",
        ""});
    /**
     * ALTERNATIVE is joined straight to "--outer", so its closing delimiter's CRLF sits just
     * before the outer boundary.
     */
    static final String TEXT_N = crlf(new String[] {
        "--outer",
        "Content-Type: multipart/alternative; boundary=\"inner\"",
        "",
        ALTERNATIVE + "--outer",
        "Content-Type: message/rfc822",
        "Content-Description: forwarded",
        "",
        INNER + "--outer--"});
    /**
     * Covers an empty Reply-To, a group with no members, a group holding a quoted name with
     * escaped quotes, and encoded words. It has no Content-Type.
     */
    static final String ENVELOPE = crlf(new String[] {
        "Date: Tue, 7 Jan 2020 08:00:00 +0100",
        "From: \"Doe, John\" <john@example.com>",
        "Sender: secretary@example.com",
        "Reply-To: ",
        "To: undisclosed-recipients:;",
        "Cc: Team: ann@example.com, \"Bo \\\"B\\\" Lee\" <bo@example.net>;, dave@example.com",
        "Bcc: =?UTF-8?Q?Jos=C3=A9?= <jose@example.com>",
        "Subject: =?UTF-8?Q?Caf=C3=A9?=",
        "In-Reply-To: <x@example.com>",
        "",
        "body"});
    /**
     * 18 bytes: 14 for the Subject line and 4 for two CRLFs. With "one\r\ntwo\r\n" the message is
     * 28 bytes.
     */
    static final String PLAIN_HEADER = "Subject: plain\r\n\r\n";

    static TimeZone zone;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    MailMessage a, nested, envelope, plain;

    @BeforeClass
    public static void utc() {
        zone = TimeZone.getDefault();
        // 1578304800000 ms is 06-Jan-2020 10:00:00 in UTC, the date the INTERNALDATE check
        // expects.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @AfterClass
    public static void restore() {
        TimeZone.setDefault(zone);
    }

    @Before
    public void store() throws Exception {
        // Only the first message gets a real internal date; the others get 0.
        MailFolder f = folder(dir.getRoot(), new String[] {HEADER_A + TEXT_A, HEADER_N + TEXT_N, ENVELOPE,
            PLAIN_HEADER + "one\r\ntwo\r\n"}, new long[] {1578304800000L, 0, 0, 0});
        // The tests assume the messages come back in the order they were added.
        MailMessage[] m = f.getMessages();
        a = m[0];
        nested = m[1];
        envelope = m[2];
        plain = m[3];
    }

    /** Writes each item that writes something, separated by spaces as in a FETCH response. */
    static String fetch(MailMessage m, String items, boolean seen) throws Exception {
        return write(m, FetchAttribute.getAttributes(tokens(items), false, seen));
    }

    /**
     * println adds a 2-character line end, which is cut off again. Output of 2 characters or fewer
     * means the item wrote nothing, so items that failed drop out of the joined string.
     */
    static String write(MailMessage m, FetchAttribute[] attrs) throws Exception {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < attrs.length; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            LoggedWriter out = new LoggedWriter(null, "imap", "", bytes);
            attrs[i].response(m, out);
            out.println("");
            String s = bytes.toString("ISO8859_1");
            if (s.length() > 2) {
                sb.append(sb.length() > 0 ? " " : "").append(s, 0, s.length() - 2);
            }
        }
        return sb.toString();
    }

    @Test
    public void fetchItemsOfMultipartMessage() throws Exception {
        // FLAGS is asked for first but comes out last. BODY.PEEK[2]<0.10> comes back as BODY[2]<0>
        // holding the first 10 base64 characters. The non-PEEK RFC822.TEXT is what sets \Seen.
        String out = fetch(a, "(FLAGS UID RFC822.SIZE INTERNALDATE ENVELOPE BODYSTRUCTURE "
                + "BODY[HEADER.FIELDS (From Subject)] BODY.PEEK[2]<0.10> RFC822.TEXT)", true);
        String fields = "From: Alice Smith <alice@example.com>\r\nSubject: Monthly report\r\n\r\n";
        String alice = "(\"Alice Smith\" NIL \"alice\" \"example.com\")";
        assertTrue(a.isSet(MailFlag.SEEN));
        assertEquals("UID " + a.getUID() + " RFC822.SIZE " + (HEADER_A + TEXT_A).length()
                + " INTERNALDATE \"06-Jan-2020 10:00:00 +0000\""
                + " ENVELOPE (\"Mon, 6 Jan 2020 10:00:00 +0000\" \"Monthly report\" (" + alice + ") (" + alice
                + ") (" + alice + ") ((NIL NIL \"bob\" \"example.com\")(\"Carol\" NIL \"carol\" \"example.org\"))"
                + " NIL NIL NIL \"<m1@example.com>\")"
                + " BODYSTRUCTURE ((\"TEXT\" \"PLAIN\" (\"CHARSET\" \"us-ascii\") NIL NIL \"7BIT\" 31 2 NIL NIL NIL NIL)"
                + "(\"APPLICATION\" \"OCTET-STREAM\" (\"NAME\" \"data.bin\") NIL NIL \"BASE64\" 16 NIL"
                + " (\"ATTACHMENT\" (\"FILENAME\" \"data.bin\")) NIL NIL) \"MIXED\" (\"BOUNDARY\" \"XX\") NIL NIL NIL)"
                + " BODY[HEADER.FIELDS (From Subject)] {" + fields.length() + "}\r\n" + fields
                + " BODY[2]<0> {10}\r\nAAECAwQFBg"
                + " RFC822.TEXT {" + TEXT_A.length() + "}\r\n" + TEXT_A
                + " FLAGS (" + a.listFlags() + ")", out);
    }

    @Test
    public void seenFlag() throws Exception {
        // Neither BODY.PEEK[] nor RFC822.HEADER sets \Seen, even with seen true, as the
        // assertFalse after the next fetch shows.
        assertEquals("BODY[] {28}\r\n" + PLAIN_HEADER + "one\r\ntwo\r\n", fetch(plain, "BODY.PEEK[]", true));
        assertEquals("RFC822.HEADER {18}\r\n" + PLAIN_HEADER, fetch(plain, "RFC822.HEADER", true));
        fetch(plain, "BODY[]", false);
        assertFalse(plain.isSet(MailFlag.SEEN));
        // For a message that is not multipart, BODY[1] is its body text, 10 bytes.
        String out = fetch(plain, "(BODY[] BODY[1])", true);
        assertEquals("BODY[] {28}\r\n" + PLAIN_HEADER + "one\r\ntwo\r\n BODY[1] {10}\r\none\r\ntwo\r\n FLAGS ("
                + plain.listFlags() + ")", out);
        assertTrue(plain.isSet(MailFlag.SEEN));
        assertTrue(plain.listFlags().contains("\\Seen"));
    }

    @Test
    public void failedItemRecordsErrorOthersWritten() throws Exception {
        // The array does not keep the order of the request: UID is at index 0 and the failing
        // section is at index 1. Part 3 does not exist, so that item writes nothing and keeps its
        // error.
        FetchAttribute[] attrs = FetchAttribute.getAttributes(tokens("(BODY.PEEK[3] UID)"), false, true);
        assertEquals("UID " + a.getUID(), write(a, attrs));
        assertTrue(attrs[1].hasError());
        assertEquals("No such part: 3", ((Exception) attrs[1].getErrors().next()).getMessage());
        assertFalse(attrs[0].hasError());
    }

    @Test
    public void sections() throws Exception {
        // Worked sizes: 1.2.MIME is 38 header characters plus 4 for two CRLFs, which gives 42.
        // 2.HEADER leaves out "inner text\r\n", which is 12 bytes. HEADER.FIELDS.NOT gives 17 + 2
        // = 19. The partial <3.10> of "plain" gives "in", and <10.5> starts past the end, so {0}.
        // Sections that do not exist write nothing.
        String[][] cases = {
            {"BODY.PEEK[1.1]", "BODY[1.1] {5}\r\nplain"},
            {"BODY.PEEK[1]", "BODY[1] {" + (ALTERNATIVE.length() - 2) + "}\r\n" + ALTERNATIVE.substring(0, ALTERNATIVE.length() - 2)},
            {"BODY.PEEK[1.2.MIME]", "BODY[1.2.MIME] {42}\r\nContent-Type: text/html; charset=utf-8\r\n\r\n"},
            {"BODY.PEEK[2]", "BODY[2] {" + (INNER.length() - 2) + "}\r\n" + INNER.substring(0, INNER.length() - 2)},
            {"BODY.PEEK[2.HEADER]", "BODY[2.HEADER] {" + (INNER.length() - 12) + "}\r\n" + INNER.substring(0, INNER.length() - 12)},
            {"BODY.PEEK[2.TEXT]", "BODY[2.TEXT] {10}\r\ninner text"},
            {"BODY.PEEK[2.1]", "BODY[2.1] {10}\r\ninner text"},
            {"BODY.PEEK[2.HEADER.FIELDS (subject)]", "BODY[2.HEADER.FIELDS (subject)] {18}\r\nSubject: Inner\r\n\r\n"},
            {"BODY.PEEK[HEADER.FIELDS.NOT (Content-Type From)]", "BODY[HEADER.FIELDS.NOT (Content-Type From)] {19}\r\nSubject: Nested\r\n\r\n"},
            {"BODY.PEEK[HEADER]", "BODY[HEADER] {" + HEADER_N.length() + "}\r\n" + HEADER_N},
            {"BODY.PEEK[TEXT]<2.5>", "BODY[TEXT]<2> {5}\r\n" + TEXT_N.substring(2, 7)},
            {"BODY.PEEK[1.1]<3.10>", "BODY[1.1]<3> {2}\r\nin"},
            {"BODY.PEEK[1.1]<10.5>", "BODY[1.1]<10> {0}\r\n"},
            {"RFC822", "RFC822 {" + (HEADER_N + TEXT_N).length() + "}\r\n" + HEADER_N + TEXT_N},
            {"BODY.PEEK[3]", ""},
            {"BODY.PEEK[1.1.1]", ""},
            {"BODY.PEEK[1.HEADER]", ""},
            {"BODY.PEEK[2.2]", ""},
        };
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][0], cases[i][1], fetch(nested, cases[i][0], false));
        }
        assertEquals("RFC822.TEXT {10}\r\none\r\ntwo\r\n", fetch(plain, "RFC822.TEXT", false));
        // The plain message has no part 1.1, so nothing is written.
        assertEquals("", fetch(plain, "BODY.PEEK[1.1]", false));
    }

    @Test
    public void sectionSyntaxErrors() {
        // Includes MIME with no part number, part 0, empty part numbers, a field list that is
        // missing or empty, a partial with no length or with length 0, and an unclosed bracket.
        String[] bad = {"BODY.PEEK[MIME]", "BODY[0]", "BODY[1.]", "BODY[.TEXT]", "BODY[1TEXT]", "BODY[HEADER.FIELDS]",
            "BODY[HEADER.FIELDS ()]", "BODY[TEXT (From)]", "BODY[FOO]", "BODY[1", "BODY[]<1>", "BODY[]<0.0>",
            "BODY[]<a.1>", "BODY[]<1.2", "BODY.PEEK"};
        for (int i = 0; i < bad.length; i++) {
            try {
                FetchAttribute.getAttributes(tokens(bad[i]), false, true);
                fail(bad[i]);
            } catch (CommandParseException e) {
                // The message has to say Invalid or Missing and then show the token it failed on,
                // which is an ATOM that starts with BODY.
                assertTrue(e.getMessage(), e.getMessage().matches("(Invalid|Missing) .*\\(ATOM=\"BODY.*"));
            }
        }
    }

    @Test
    public void envelopeAddressLists() throws Exception {
        // Encoded words stay as they are, and the empty Reply-To is filled in from From. Each
        // group is shown as a start entry (NIL NIL name NIL) and an end entry (NIL NIL NIL NIL).
        assertEquals("ENVELOPE (\"Tue, 7 Jan 2020 08:00:00 +0100\" \"=?UTF-8?Q?Caf=C3=A9?=\""
                + " ((\"Doe, John\" NIL \"john\" \"example.com\")) ((NIL NIL \"secretary\" \"example.com\"))"
                + " ((\"Doe, John\" NIL \"john\" \"example.com\"))"
                + " ((NIL NIL \"undisclosed-recipients\" NIL)(NIL NIL NIL NIL))"
                + " ((NIL NIL \"Team\" NIL)(NIL NIL \"ann\" \"example.com\")(\"Bo \\\"B\\\" Lee\" NIL \"bo\" \"example.net\")"
                + "(NIL NIL NIL NIL)(NIL NIL \"dave\" \"example.com\"))"
                + " ((\"=?UTF-8?Q?Jos=C3=A9?=\" NIL \"jose\" \"example.com\")) \"<x@example.com>\" NIL)",
                fetch(envelope, "ENVELOPE", true));
        // When the Date header and all address headers are missing, those fields are NIL.
        assertEquals("ENVELOPE (NIL \"plain\" NIL NIL NIL NIL NIL NIL NIL NIL)", fetch(plain, "ENVELOPE", true));
    }

    @Test
    public void nestedPartStructure() throws Exception {
        // The inner message has no Sender or Reply-To, so From fills both.
        String inner = "(NIL \"Inner\" ((\"Carol\" NIL \"carol\" \"example.org\")) ((\"Carol\" NIL \"carol\" \"example.org\"))"
                + " ((\"Carol\" NIL \"carol\" \"example.org\")) NIL NIL NIL NIL \"<i1@example.org>\")";
        // The message/rfc822 part gives its size, its envelope, its body and its 5 lines. Only the
        // inner body, which has no Content-Type, gets the default CHARSET us-ascii.
        String body = "(((\"TEXT\" \"PLAIN\" NIL NIL NIL \"7BIT\" 5 1)(\"TEXT\" \"HTML\" (\"CHARSET\" \"utf-8\") NIL NIL \"7BIT\" 11 1)"
                + " \"ALTERNATIVE\")(\"MESSAGE\" \"RFC822\" NIL NIL \"forwarded\" \"7BIT\" " + (INNER.length() - 2) + " " + inner
                + " (\"TEXT\" \"PLAIN\" (\"CHARSET\" \"us-ascii\") NIL NIL \"7BIT\" 10 1) 5) \"MIXED\")";
        assertEquals("BODY " + body, fetch(nested, "BODY", true));
        // FULL is FLAGS INTERNALDATE RFC822.SIZE ENVELOPE BODY, FLAGS written last
        String full = fetch(nested, "FULL", true);
        assertTrue(full, full.indexOf(" BODY " + body + " FLAGS (") > 0);
        assertFalse(nested.isSet(MailFlag.SEEN));
        String ext = fetch(nested, "BODYSTRUCTURE", true);
        assertTrue(ext, ext.startsWith("BODYSTRUCTURE (((\"TEXT\" \"PLAIN\" NIL NIL NIL \"7BIT\" 5 1 NIL NIL NIL NIL)("));
        assertTrue(ext, ext.endsWith(" \"ALTERNATIVE\" (\"BOUNDARY\" \"inner\") NIL NIL NIL)(\"MESSAGE\" \"RFC822\" NIL NIL \"forwarded\" \"7BIT\" "
                + (INNER.length() - 2) + " " + inner + " (\"TEXT\" \"PLAIN\" (\"CHARSET\" \"us-ascii\") NIL NIL \"7BIT\" 10 1 NIL NIL NIL NIL) 5"
                + " NIL NIL NIL NIL) \"MIXED\" (\"BOUNDARY\" \"outer\") NIL NIL NIL)"));
        // A message with one part gives one TEXT PLAIN structure: 10 bytes over 2 lines, with the
        // extension fields NIL.
        assertEquals("BODYSTRUCTURE (\"TEXT\" \"PLAIN\" (\"CHARSET\" \"us-ascii\") NIL NIL \"7BIT\" 10 2 NIL NIL NIL NIL)",
                fetch(plain, "BODYSTRUCTURE", true));
    }
}
