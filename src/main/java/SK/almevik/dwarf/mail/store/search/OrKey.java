package SK.almevik.dwarf.mail.store.search;

/**
 * Search list for OR criterion.
 *
 */
public class OrKey extends SearchKeyList {
    public OrKey() {
        super(OR);
    }

    /**
     * Create a search key list for OR criterion.
     *
     * @param key1 First search key.
     * @param key2 Second search key.
     * @see #addKey
     */
    public OrKey(SearchKey key1, SearchKey key2) {
        // More keys may be appended with addKey; any one matching is enough.
        this();
        addKey(key1);
        addKey(key2);
    }
}
