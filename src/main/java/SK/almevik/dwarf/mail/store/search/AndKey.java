package SK.almevik.dwarf.mail.store.search;

/**
 * Search list for AND criterion.
 *
 */
public class AndKey extends SearchKeyList {
    public AndKey() {
        super(AND);
    }

    /**
     * Create a search key list for AND criterion.
     *
     * @param key1 First search key.
     * @param key2 Second search key.
     * @see #addKey
     */
    public AndKey(SearchKey key1, SearchKey key2) {
        // More keys may be appended with addKey; all of them must match.
        this();
        addKey(key1);
        addKey(key2);
    }
}
