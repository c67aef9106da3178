/*
 * Builds one sequence set from value tokens separated by "," tokens; for example, "1:3", ",", "7"
 * gives "1:3,7", which is passed to init.
 */
package SK.almevik.dwarf.mail.imap;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.imap.parser.Token;
import SK.almevik.dwarf.mail.store.MailFolder;
import SK.almevik.dwarf.mail.store.search.SequenceSet;

final class IMAPSequenceSet extends SequenceSet {

    public IMAPSequenceSet(MailFolder folder, boolean uid, Token token) throws MailException {

        super(folder, uid);
        StringBuffer sb = new StringBuffer();
        Token t = token;

        while (true) {

            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(t.value);

            if (t.next.value.equals(",")) {
                t = t.next.next;
                continue;
            }
            break;
        }
        init(sb.toString());
        // token.next becomes a copy of the last value token, so callers skip over the whole set.
        token.next = (Token)t.clone();
    }
}
