package SK.almevik.dwarf.mail.imap.fetch;

import SK.almevik.dwarf.mail.store.MailMessage;
import SK.almevik.dwarf.mail.utils.LoggedWriter;

/**
 * PLACEHOLDER so that the tree compiles; the real item comes with issue 7.
 */
class Envelope extends FetchAttribute {

    Envelope() {
    }

    public void response(MailMessage message, LoggedWriter out) {
        throw new UnsupportedOperationException("Envelope is not written yet");
    }
}
