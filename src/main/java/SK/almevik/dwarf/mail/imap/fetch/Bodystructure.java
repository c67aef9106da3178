package SK.almevik.dwarf.mail.imap.fetch;

import SK.almevik.dwarf.mail.store.MailMessage;
import SK.almevik.dwarf.mail.utils.LoggedWriter;

/**
 * PLACEHOLDER so that the tree compiles; the real item comes with issue 7.
 */
class Bodystructure extends FetchAttribute {

    Bodystructure(boolean extensible) {
    }

    public void response(MailMessage message, LoggedWriter out) {
        throw new UnsupportedOperationException("Bodystructure is not written yet");
    }
}
