package SK.almevik.dwarf.mail.smtp.proc.filter;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.smtp.Recipient;

/**
 * Recipient filter accepting recipients at local hosts from the
 * collection of recipients of message processed by relaying
 * pipeline.
 *
 * <p>This class uses no condition to aid the filtering process.</p>
 *
 */
public class HostIsLocal extends RecipientFilter {

    /**
     * Creates HostIsLocal filter.
     * 
     * @param name Filter name
     */
    public HostIsLocal(String name) {
        super(name);
    }
    
    /**
     * Filters local hosts from the collection.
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
	// Only the host part is tested, so every user at a local host matches. The alias is never
	// consulted, even with checkOriginal set.
	return context.isLocalHost(recipient.getHost());
    }
}
