package SK.almevik.dwarf.mail.smtp.proc.filter;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.smtp.Recipient;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentContext;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Recipient filter accepting supplied recipients from the
 * collection of recipients of message processed by relaying pipeline.
 * Supplied recipients are used as the condition of this filter.
 * Multiple recipients are separated by comma symbol.
 *
 */
public class RecipientIs extends RecipientFilter {

    /**
     * Whether to lower case the matched recipients
     * or not. The default is true.
     */
    private boolean ignoreCase = true;
    
    /**
     * Set of the recipients to be filtered from recipient pool.
     */
    private Set recipients;
    
    /**
     * Creates RecipientIs filter.
     * 
     * @param name Filter name
     */
    public RecipientIs(String name) {
        super(name);
    }
    
    /**
     * Sets whether to lower case the matched recipients or not.
     * The default is true.
     *
     * @param ignoreCase Whether to lower case the 
     *                    matched recipients or not
     */
    public void setIgnoreCase(boolean ignoreCase) {
	this.ignoreCase = ignoreCase;
    }
    
    /**
     * Initializes this instance. Tokenizes condition to
     * set of recipients.
     *
     * @param ctx The mail agent context of this agent
     *
     * @throws MailException An error occured while initializing
     *                       the instance
     */
    protected void init(MailAgentContext ctx) throws MailException {
        super.init(ctx);
	// The set is built once here, so setIgnoreCase must be called before init. Changing it later
	// would compare lower-cased addresses against an unchanged set, or the reverse.
	StringTokenizer tokens = new StringTokenizer(condition, ",");
	recipients = new HashSet(tokens.countTokens());
	while (tokens.hasMoreTokens()) {
	    String recipient = tokens.nextToken().trim();
	    if (ignoreCase) {
	        recipient = recipient.toLowerCase();
	    }
	    recipients.add(recipient);
	}
    }
    
    /**
     * Filters matched recipients from the collection.
     *
     * @param recipient Recipient to filter from recipient
     *                  collection
     *
     * @return <tt>true</tt> if the recipient matches or
     *         <tt>false</tt> otherwise
     */
    protected boolean filterRecipient(Recipient recipient) {
	// With checkOriginal set and an alias present, only the alias is compared. The address is used
	// only for recipients without an alias.
	if (checkOriginal) {
	    String addr = recipient.getAlias();
	    if (addr != null) {
		if (ignoreCase) {
		   addr = addr.toLowerCase();
		}
		return recipients.contains(addr);
	    }
	}
	String addr = recipient.getAddress();
	if (ignoreCase) {
	    addr = addr.toLowerCase();
	}
	return recipients.contains(addr);
    }
}
