package SK.almevik.dwarf.mail.imap.fetch;

import SK.almevik.dwarf.mail.imap.parser.Token;
import SK.almevik.dwarf.mail.store.MailMessage;
import SK.almevik.dwarf.mail.utils.LoggedWriter;

/**
 * PLACEHOLDER so that the tree compiles; the real item comes with issue 7.
 */
class Body extends FetchAttribute {

    Body(boolean seen) {
    }

    Body(boolean header, boolean seen) {
    }

    Body(Token token, boolean seen) {
    }

    protected String getName() {
        return "BODY";
    }

    public void response(MailMessage message, LoggedWriter out) {
        throw new UnsupportedOperationException("BODY is not written yet");
    }
}
