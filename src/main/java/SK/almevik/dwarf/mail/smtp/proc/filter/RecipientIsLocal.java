package SK.almevik.dwarf.mail.smtp.proc.filter;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.smtp.Recipient;

/**
 * Recipient filter accepting local recipients from the
 * collection of recipients of message processed by relaying
 * pipeline.
 *
 * <p>This class uses no condition to aid the filtering process.</p>
 *
 */
public class RecipientIsLocal extends RecipientFilter {

    /**
     * Creates RecipientIsLocal filter.
     * 
     * @param name Filter name
     */
    public RecipientIsLocal(String name) {
        super(name);
    }
    
    /**
     * Filters local recipients from the collection.
     *
     * @param recipient Recipient to filter from recipient
     *                  collection
     *
     * @return <tt>true</tt> if the recipient matches or
     *         <tt>false</tt> otherwise
     *
     * @throws MailException Filter could not process recipient
     *                          due to some error
     */
    protected boolean filterRecipient(Recipient recipient)
        throws MailException {
	// The full address goes to the context, which decides locality. The alias is never consulted,
	// so checkOriginal has no effect on this filter.
	return context.isLocalUser(recipient.getAddress());
    }
}
