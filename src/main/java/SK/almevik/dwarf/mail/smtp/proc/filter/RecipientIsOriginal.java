package SK.almevik.dwarf.mail.smtp.proc.filter;

import SK.almevik.dwarf.mail.smtp.Recipient;

/**
 * Recipient filter accepting original recipients, i.e. recipients
 * whose alias is <tt>null</tt>.
 * 
 */
public class RecipientIsOriginal extends RecipientFilter {

    /**
     * Creates RecipientIsOriginal filter.
     * 
     * @param name Filter name
     */
    public RecipientIsOriginal(String name) {
        super(name);
    }

    /**
     * Checks whether the recipient is original, i.e. its alias
     * is <tt>null</tt>.
     *
     * @param recipient Supplied recipient
     *
     * @return <tt>true</tt> if the recipient has no alias
     */
    protected boolean filterRecipient(Recipient recipient) {
	// Any recipient carrying an alias is rejected, and checkOriginal plays no part in this test.
	return (recipient.getAlias() == null);
    }
    
}
