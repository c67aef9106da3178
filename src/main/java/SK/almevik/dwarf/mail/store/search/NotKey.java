package SK.almevik.dwarf.mail.store.search;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.MailMessage;

/**
 * Search key for NOT criterion.
 *
 */
public class NotKey extends SearchKey {
    protected SearchKey key;

    /**
     * Create a search key for NOT criterion.
     *
     * @param key Search key to negate.
     */
    public NotKey(SearchKey key) {
        // Uses the no-argument SearchKey constructor, so getType returns 0; key must be non-null
        // by the time match runs.
        this.key = key;
    }

    /**
     * Return the search key to negate.
     *
     */
    public SearchKey getKey() {
        return key;
    }

    public boolean match(MailMessage message) throws MailException {
        return !key.match(message);
    }

    public String toString() {
        return super.toString() + "(" + key + ")";
    }
}
