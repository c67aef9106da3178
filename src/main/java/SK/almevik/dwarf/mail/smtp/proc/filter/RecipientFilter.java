package SK.almevik.dwarf.mail.smtp.proc.filter;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.smtp.Recipient;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentMessage;
import SK.almevik.dwarf.mail.smtp.proc.MailFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Recipient pool filter. Checks each <tt>Recipient</tt> of the
 * supplied pool by some condition (defined in the subclass), adding
 * matching <tt>Recipient</tt>s to a new collection.
 *
 */
public abstract class RecipientFilter extends MailFilter {

    /**
     * Whether alias of recipient (if not <tt>null</tt>)
     * shall be checked (<tt>true</tt>) or the recipient
     * address (<tt>false</tt>)
     *
     * The default is <tt>false</tt>.
     */
    protected boolean checkOriginal;
    
    /**
     * Creates RecipientFilter.
     * 
     * @param name Filter name
     */
    public RecipientFilter(String name) {
        super(name);
    }
    
    /**
     * Only subclasses read this flag, in filterRecipient. The base filtering loop ignores it, so
     * it has no effect on subclasses that do not check it.
     */
    public void setCheckOriginal(boolean checkOriginal) {
        this.checkOriginal = checkOriginal;
    }


    /**
     * Filters recipient pool with condition matching.
     *
     * @param msg The message currently being processed
     * @param recipientPool Supplied collection of processed
     *                      <tt>Recipient</tt> objects
     *
     * @return Collection containing matched recipients 
     *         only
     */
    protected Collection filter(MailAgentMessage msg,
                                Collection recipientPool)
        throws MailException {
        // Define accumulator
	Collection accum = new HashSet();
	// The result is a new set, so the supplied pool is never modified. An empty pool gives an
	// empty set, and equal recipients collapse into one entry.
	Iterator i = recipientPool.iterator();

	while (i.hasNext()) {
	    // Do the filter iteration on supplied recipient pool
	    Recipient recip = (Recipient) i.next();
	    // An exception from filterRecipient aborts the whole pass, and no partial result is
	    // returned.
	    if (filterRecipient(recip)) {
		// Ok, the object is matched
		accum.add(recip);
	    }
	}
	
	return accum;
    }

    /** 
     * Checks the supplied <tt>Recipient</tt> by the condition of the filter.
     *
     * @param recip Recipient to check
     *
     * @return <tt>true</tt> if the recipient matches
     */
    protected abstract boolean filterRecipient(Recipient recip)
	throws MailException;

}
