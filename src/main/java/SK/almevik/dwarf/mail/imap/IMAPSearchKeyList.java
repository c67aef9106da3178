/*
 * Turns a chain of parsed IMAP SEARCH tokens into a tree of store search keys. The constructor
 * walks the top-level criteria and hands each one to getSearchKey, which reads one criterion and
 * its arguments, recursing for NOT, OR and type-9 groups. When it finishes, getSearchKey
 * overwrites the first token's next link with a copy of the last token it consumed. The caller's
 * next two steps along the chain therefore land on the token after the criterion. Text arguments
 * pass through recode before they reach header and text keys.
 */
package SK.almevik.dwarf.mail.imap;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.imap.parser.Token;
import SK.almevik.dwarf.mail.store.MailFlag;
import SK.almevik.dwarf.mail.store.MailFolder;
import SK.almevik.dwarf.mail.store.search.AllKey;
import SK.almevik.dwarf.mail.store.search.AndKey;
import SK.almevik.dwarf.mail.store.search.DateHeaderKey;
import SK.almevik.dwarf.mail.store.search.DateKey;
import SK.almevik.dwarf.mail.store.search.FlagKey;
import SK.almevik.dwarf.mail.store.search.HeaderKey;
import SK.almevik.dwarf.mail.store.search.InternalDateKey;
import SK.almevik.dwarf.mail.store.search.NoneKey;
import SK.almevik.dwarf.mail.store.search.NotKey;
import SK.almevik.dwarf.mail.store.search.OrKey;
import SK.almevik.dwarf.mail.store.search.SearchKey;
import SK.almevik.dwarf.mail.store.search.SearchKeyList;
import SK.almevik.dwarf.mail.store.search.SequenceKey;
import SK.almevik.dwarf.mail.store.search.SizeKey;
import SK.almevik.dwarf.mail.store.search.TextKey;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

final class IMAPSearchKeyList extends SearchKeyList {

    /**
     * In each pass, the first t = t.next lands on the copy of the criterion's last token, and the
     * step in the loop test moves past it. Parsing stops at the end of the chain or at a token
     * whose type is not 18.
     */
    public IMAPSearchKeyList(MailFolder folder, boolean uid, Token token, String charset) throws MailException {

        super(AND);
        Token t = token;

        do {
            // A type-18 token at the start of a pass is skipped, so the criterion begins on the
            // token after it.
            if (t.type == 18) {
                t = t.next;
            }
            addKey(getSearchKey(folder, uid, t, charset));
            t = t.next;
        }
        while ((t = t.next) != null && t.type == 18);
    }

    private SearchKey getSearchKey(MailFolder folder, boolean uid, Token token, String charset) throws MailException {

        SearchKey key = null;
        Token t = token;

        // Keywords are matched case-insensitively by upper-casing the value. Arguments sit two
        // tokens after the keyword, so each branch that takes an argument steps t.next.next and
        // leaves t on the last token it used.
        if (t.type == 6) {

            try {
                String v = t.value.toUpperCase();

                if ("ALL".equals(v)) {
                    key = new AllKey();
                }
                else if ("ANSWERED".equals(v)) {
                    key = new FlagKey(FlagKey.SET, MailFlag.ANSWERED);
                }
                else if ("BCC".equals(v)) {                  
                    t = t.next.next;
                    key = new HeaderKey("Bcc", recode(t.value, charset));
                }
                else if ("BEFORE".equals(v)) {
                    t = t.next.next;
                    // Date arguments go through IMAPUtils.parseDate, and its ParseException is
                    // wrapped in the catch below.
                    key = new InternalDateKey(DateKey.BEFORE, IMAPUtils.parseDate(t.value));
                }
                else if ("BODY".equals(v)) {
                    t = t.next.next;
                    key = new TextKey(recode(t.value, charset), charset, false);
                }
                else if ("CC".equals(v)) {
                    t = t.next.next;
                    key = new HeaderKey("Cc", recode(t.value, charset));
                }
                else if ("DELETED".equals(v)) {
                    key = new FlagKey(FlagKey.SET, MailFlag.DELETED);
                }
                else if ("DRAFT".equals(v)) {
                    key = new FlagKey(FlagKey.SET, MailFlag.DRAFT);
                }
                else if ("FLAGGED".equals(v)) {
                    key = new FlagKey(FlagKey.SET, MailFlag.FLAGGED);
                }
                else if ("FROM".equals(v)) {
                    t = t.next.next;
                    key = new HeaderKey("From", recode(t.value, charset));
                }
                else if ("HEADER".equals(v)) {
                    t = t.next.next;
                    // HEADER takes two arguments. t first moves to the field name, and the value
                    // is read two tokens further on. t is then moved onto that value, so the value
                    // is the last consumed token.
                    key = new HeaderKey(t.value, recode(t.next.next.value, charset));
                    t = t.next.next;
                }
                else if ("KEYWORD".equals(v)) {
                    // The keyword argument is stepped over without being read.
                    t = t.next.next;
                    key = new NoneKey();
                }
                else if ("LARGER".equals(v)) {
                    t = t.next.next;
                    // A non-numeric size raises NumberFormatException from Long.parseLong, and the
                    // ParseException catch below does not handle it.
                    key = new SizeKey(SizeKey.LARGER, Long.parseLong(t.value));
                }
                else if ("NEW".equals(v)) {
                    // recent and unseen
                    SearchKeyList keys = new AndKey();
                    keys.addKey(new FlagKey(FlagKey.SET, MailFlag.RECENT));
                    keys.addKey(new FlagKey(FlagKey.UNSET, MailFlag.SEEN));
                    key = keys;
                }
                else if ("NOT".equals(v)) {
                    // The nested criterion starts two tokens on. The recursive call rewrites
                    // t.next to its own last token, so t = t.next makes that token the last one
                    // NOT consumed.
                    t = t.next.next;
                    key = new NotKey(getSearchKey(folder, uid, t, charset));
                    t = t.next;
                }
                else if ("OLD".equals(v)) {
                    key = new FlagKey(FlagKey.UNSET, MailFlag.RECENT);
                }
                else if ("ON".equals(v)) {
                    t = t.next.next;
                    key = new InternalDateKey(DateKey.ON, IMAPUtils.parseDate(t.value));
                }
                else if ("OR".equals(v)) {
                    t = t.next.next;
                    SearchKey key1 = getSearchKey(folder, uid, t, charset);
                    // After key1 is parsed, this steps past the copy of key1's last token and one
                    // more token to reach key2's start. Once key2 is parsed, t = t.next leaves t
                    // on key2's last token; for OR SEEN DELETED, t ends on the copy of DELETED.
                    t = t.next.next.next;
                    SearchKey key2 = getSearchKey(folder, uid, t, charset);
                    key = new OrKey(key1, key2);
                    t = t.next;
                }
                else if ("RECENT".equals(v)) {
                    key = new FlagKey(FlagKey.SET, MailFlag.RECENT);
                }
                else if ("SEEN".equals(v)) {
                    key = new FlagKey(FlagKey.SET, MailFlag.SEEN);
                }
                else if ("SENTBEFORE".equals(v)) {
                    t = t.next.next;
                    key = new DateHeaderKey(DateKey.BEFORE, IMAPUtils.parseDate(t.value));
                }
                else if ("SENTON".equals(v)) {
                    t = t.next.next;
                    key = new DateHeaderKey(DateKey.ON, IMAPUtils.parseDate(t.value));
                }
                else if ("SENTSINCE".equals(v)) {
                    t = t.next.next;
                    key = new DateHeaderKey(DateKey.SINCE, IMAPUtils.parseDate(t.value));
                }
                else if ("SINCE".equals(v)) {
                    t = t.next.next;
                    key = new InternalDateKey(DateKey.SINCE, IMAPUtils.parseDate(t.value));
                }
                else if ("SMALLER".equals(v)) {
                    t = t.next.next;
                    key = new SizeKey(SizeKey.SMALLER, Long.parseLong(t.value));
                }
                else if ("SUBJECT".equals(v)) {
                    t = t.next.next;
                    key = new HeaderKey("Subject", recode(t.value, charset));
                }
                else if ("TEXT".equals(v)) {
                    t = t.next.next;
                    key = new TextKey(recode(t.value, charset), charset, true);
                }
                else if ("TO".equals(v)) {
                    t = t.next.next;
                    key = new HeaderKey("To", recode(t.value, charset));
                }
                else if ("UID".equals(v)) {
                    // The sequence set after UID is read as UIDs. IMAPSequenceSet rewrites t.next
                    // to its last value token, and t then moves onto that token.
                    t = t.next.next;
                    key = new SequenceKey(new IMAPSequenceSet(folder, true, t));
                    t = t.next;
                }
                else if ("UNANSWERED".equals(v)) {
                    key = new FlagKey(FlagKey.UNSET, MailFlag.ANSWERED);
                }
                else if ("UNDELETED".equals(v)) {
                    key = new FlagKey(FlagKey.UNSET, MailFlag.DELETED);
                }
                else if ("UNDRAFT".equals(v)) {
                    key = new FlagKey(FlagKey.UNSET, MailFlag.DRAFT);
                }
                else if ("UNFLAGGED".equals(v)) {
                    key = new FlagKey(FlagKey.UNSET, MailFlag.FLAGGED);
                }
                else if ("UNKEYWORD".equals(v)) {
                    t = t.next.next;
                    key = new AllKey();
                }
                else if ("UNSEEN".equals(v)) {
                    key = new FlagKey(FlagKey.UNSET, MailFlag.SEEN);
                }
            }
            catch (ParseException e) {
                // A date that fails to parse in any branch above is reported as a MailException
                // with the ParseException as its cause.
                throw new MailException("Error while parsing date", e);
            }
        }
        else if (t.type == 16 || t.type == 17) {
            // A bare sequence set reads message numbers, also in UID SEARCH; only the UID keyword
            // reads UIDs.
            key = new SequenceKey(new IMAPSequenceSet(folder, false, t));
            t = t.next;
        }
        else if (t.type == 9) {
            // A type-9 token opens a group. Its criteria are parsed the same way as the top level
            // and collected into one AndKey. The token that ends the group becomes the group's
            // last consumed token.
            SearchKeyList keys = new AndKey();

            t = t.next;
            do {
                if (t.type == 18) {
                    t = t.next;
                }
                keys.addKey(getSearchKey(folder, uid, t, charset));
                t = t.next;
            }
            while ((t = t.next).type == 18);
            key = keys;
        }
        else {
            // A token of any other type cannot start a criterion.
            throw new MailException("Unexpected token: " + t);
        }
        // For a one-token criterion such as ALL, t is still token itself, so storing t would point
        // token at itself. Storing the copy keeps the chain from looping back.
        token.next = (Token)t.clone();
        return key;
    }

    private String recode(String s, String charset) throws MailException {

        // The text is turned back into bytes with ISO8859_1 and decoded with the client's charset.
        // Under UTF-8, for example, the characters Ã© (bytes C3 A9) become é. An unsupported
        // charset name is reported as a MailException.
        if (!charset.equals(IMAPConstants.MAIL_DEFAULT_SEARCH_CHARSET)) {
            try {
                byte[] buff = s.getBytes(IMAPConstants.MAIL_DEFAULT_SEARCH_CHARSET);
                s = new String(buff, charset);
            }
            catch (UnsupportedEncodingException e) {
                throw new MailException("Error while parsing header", e);
            }
        }
        return s;
    }
}
