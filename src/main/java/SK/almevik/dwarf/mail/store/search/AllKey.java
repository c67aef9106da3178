package SK.almevik.dwarf.mail.store.search;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.MailMessage;

/**
 * Search key to match all messages.
 *
 */
public class AllKey extends SearchKey {
    /**
     * Always return true.
     *
     * @return true
     */
    public boolean match(MailMessage message) throws MailException {
        // Matches every message, so it is the neutral element inside an AND list.
        return true;
    }
}
