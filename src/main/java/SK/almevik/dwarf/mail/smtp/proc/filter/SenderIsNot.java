package SK.almevik.dwarf.mail.smtp.proc.filter;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentContext;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentMessage;
import SK.almevik.dwarf.mail.smtp.proc.MailFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Filter accepting all recipients of messages not sent by supplied
 * senders. Supplied senders are used as the condition of this filter.
 * Multiple senders are separated by comma symbol.
 *
 * <p>This is the inverse of the {@link SenderIs} filter.</p>
 *
 */
public class SenderIsNot extends MailFilter {

    /**
     * Whether to lower case the matched senders
     * or not. The default is true.
     */
    private boolean ignoreCase = true;
    
    /**
     * Set of the senders to be matched.
     */
    private Set senders;

    /**
     * Creates SenderIsNot filter.
     * 
     * @param name Filter name
     */
    public SenderIsNot(String name) {
        super(name);
    }
    
    /**
     * Sets whether to lower case the matched senders or not.
     * The default is true.
     *
     * @param ignoreCase Whether to lower case the 
     *                    matched senders or not
     */
    public void setIgnoreCase(boolean ignoreCase) {
	this.ignoreCase = ignoreCase;
    }
    
    /**
     * Initializes this instance. Tokenizes condition to
     * set of senders.
     *
     * @param ctx The mail agent context of this agent
     *
     * @throws MailException An error occured while initializing
     *                       the instance
     */
    protected void init(MailAgentContext ctx) throws MailException {
        super.init(ctx);
	// Senders are split on commas and trimmed, and StringTokenizer skips empty tokens from
	// repeated commas. The set is built once, so setIgnoreCase must be called before init to keep
	// the set and the lookup in step.
	StringTokenizer tokens = new StringTokenizer(condition, ",");
	senders = new HashSet(tokens.countTokens());
	while (tokens.hasMoreTokens()) {
	    String sndr = tokens.nextToken().trim();
	    if (ignoreCase) {
	        sndr = sndr.toLowerCase();
	    }
	    senders.add(sndr);
	}
    }
    
    /**
     * Accepts entire recipient pool if the message sender
     * is not one of the supplied senders. A copy of the supplied
     * pool of recipients is returned in this case. Otherwise
     * empty collection is returned.
     *
     * @param msg The message currently being processed
     * @param recipientPool Supplied collection of processed
     *                      <tt>Recipient</tt> objects
     *
     * @return Copy of the recipient pool or empty collection
     *         if the sender matches
     */
    protected Collection filter(MailAgentMessage msg,
                                Collection recipientPool)
        throws MailException {
        // Return shallow copy of recipientPool unless the sender matches
	String address = msg.getFrom();
	if (ignoreCase) {
	   address = address.toLowerCase();
	}
	// This is the inverse of SenderIs: a listed sender empties the pool, and any other sender gets
	// a new HashSet copy the caller may modify.
	return (senders.contains(address)) ? Collections.EMPTY_SET : new HashSet(recipientPool);
    }

}
