/*
 * Combines child search keys with AND or OR. Keys are appended after construction through addKey,
 * as AndKey and OrKey do. match walks them in insertion order and stops early: at the first
 * failing key for AND, or at the first matching key for OR.
 */
package SK.almevik.dwarf.mail.store.search;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.MailMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base search list key.
 *
 */
public class SearchKeyList extends SearchKey {
    /** And search type. */
    public static final int AND = 0;
    /** Or search type. */
    public static final int OR = 1;

    protected List keys;

    private static final String[] TYPES = {"AND", "OR"};

    /**
     * Constructor.
     *
     * @param type Search key type.
     */
    public SearchKeyList(int type) {
        super(type);
        if (type != AND && type != OR)
            throw new IllegalArgumentException("Invalid type: " + type);
        this.type = type;
        keys = new ArrayList();
    }

    /**
     * Add key to list.
     *
     * @param key Key to add.
     */
    public void addKey(SearchKey key) {
        keys.add(key);
    }

    /**
     * Return iterator for keys in list.
     *
     */
    public Iterator getKeys() {
        return keys.iterator();
    }

    public boolean match(MailMessage message) throws MailException {
        if (type == AND) {
            int n = keys.size();
            for (int i = 0; i < n; i++) {
                // A MailException from a child propagates at once, and later keys are not
                // evaluated.
                if (!((SearchKey)keys.get(i)).match(message))
                    return false;
            }
            // An empty AND list matches every message.
            return true;
        }
        int n = keys.size();
        for (int i = 0; i < n; i++) {
            if (((SearchKey)keys.get(i)).match(message))
                return true;
        }
        // An empty OR list matches no message.
        return false;
    }

    public String toString() {
        // The list's own toString prints each child's toString, giving nested output such as
        // "AndKey(AND, [NotKey(...), SizeKey(LARGER, 10)])".
        return super.toString() + "(" + TYPES[type] + ", " + keys + ")";
    }
}
