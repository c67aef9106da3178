package SK.almevik.dwarf.mail.smtp.proc.filter;

import SK.almevik.dwarf.mail.smtp.Recipient;

/**
 * Recipient filter accepting all supplied recipients from the
 * collection of recipients of message processed by relaying pipeline.
 *
 * <p>This class uses no condition to aid the filtering process.</p>
 *
 */
public class AllRecipients extends RecipientFilter {

    /**
     * Creates AllRecipients filter.
     * 
     * @param name Filter name
     */
    public AllRecipients(String name) {
        super(name);
    }
    
    /**
     * Accepts all recipients from the collection.
     *
     * @param recipient Recipient to filter from recipient
     *                  collection
     *
     * @return Always <tt>true</tt>
     */
    protected boolean filterRecipient(Recipient recipient) {
        // Every recipient matches, so RecipientFilter returns a new set holding the whole pool.
        // checkOriginal has no effect here.
        return true;
    }

}
