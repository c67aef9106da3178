package SK.almevik.dwarf.mail.smtp.proc.filter;

import SK.almevik.dwarf.mail.smtp.Recipient;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentMessage;
import SK.almevik.dwarf.mail.smtp.proc.MailFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Recipient pool filter accepting the recipient whose address
 * equals (ignoring case) the message sender.
 *
 */
public class RecipientIsSender extends MailFilter {
    
    /**
     * Creates RecipientIsSender filter.
     * 
     * @param name Filter name
     */
    public RecipientIsSender(String name) {
        super(name);
    }
    
    /**
     * Scans recipient pool for sender presence.
     *
     * @param msg The message currently being processed
     * @param recipientPool Supplied collection of processed
     *                      <tt>Recipient</tt> objects
     *
     * @return Collection containing the matched recipient
     *         (at most one) or empty collection
     */
    protected Collection filter(MailAgentMessage msg,
                                Collection recipientPool) {

	Recipient match = null;
	String from = msg.getFrom();
	
	// If several recipients equal the sender ignoring case, the last one iterated wins. A null
	// sender matches nothing, because equalsIgnoreCase returns false for null.
	Iterator iter = recipientPool.iterator();
	while (iter.hasNext()) {
	    Recipient recip = (Recipient) iter.next();
	    if (recip.getAddress().equalsIgnoreCase(from)) {
		match = recip;
	    }
	}
	
	// Sized for the single possible match.
	Collection result = new HashSet(1);
	if (match != null) result.add(match);
	
	return result;
    }
    
}
