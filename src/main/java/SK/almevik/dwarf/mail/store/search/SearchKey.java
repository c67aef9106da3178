package SK.almevik.dwarf.mail.store.search;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.MailMessage;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Base abstract search key.
 *
 */
public abstract class SearchKey {
    protected int type;
    /**
     * Created only by the first addError, so keys that never fail hold no list.
     */
    private List errors;

    /**
     * Default constructor.
     *
     */
    protected SearchKey() {}

    /**
     * Constructor.
     *
     * @param type Search key type.
     */
    protected SearchKey(int type) {
        this.type = type;
    }

    /**
     * Return type of key.
     *
     */
    public int getType() {
        return type;
    }

    /**
     * Whether this key has errors after searching.
     *
     */
    public boolean hasError() {
        // A null list and an empty list both mean no errors.
        if (errors == null)
            return false;
        return !errors.isEmpty();
    }

    /**
     * Add error to list.
     *
     * @param e Exception to add.
     */
    public void addError(Exception e) {
        if (errors == null)
            errors = new LinkedList();
        errors.add(e);
    }

    /**
     * Return iterator for collected errors.
     *
     */
    public Iterator getErrors() {
        if (errors == null)
            return Collections.EMPTY_LIST.iterator();
        return errors.iterator();
    }

    /**
     * Clear list of errors.
     *
     */
    public void clearErrors() {
        // Keeps the list for reuse; hasError is false afterwards.
        if (errors != null)
            errors.clear();
    }

    /**
     * Match message against this search key.
     *
     * @param message Message to match.
     * @return true if message and this search key match, false otherwise.
     */
    public abstract boolean match(MailMessage message) throws MailException;

    public String toString() {
        String s = getClass().getName();
        // Strips the package, so "SK.almevik.dwarf.mail.store.search.AndKey" becomes "AndKey"; a
        // name without dots is kept whole.
        return s.substring(s.lastIndexOf('.') + 1);
    }
}
