package SK.almevik.dwarf.mail.store.search;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.MailMessage;

/**
 * Search key to match no messages.
 *
 */
public class NoneKey extends SearchKey {
    /**
     * Always return false.
     *
     * @return false
     */
    public boolean match(MailMessage message) throws MailException {
        // Matches nothing, so it is the neutral element inside an OR list.
        return false;
    }
}
