package SK.almevik.dwarf.mail.smtp.proc.filter;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.smtp.Recipient;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentContext;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Recipient filter accepting recipients at supplied hosts from the
 * collection of recipients of message processed by relaying
 * pipeline. Supplied hosts are used as the condition of
 * this filter. Multiple hosts are separated by comma symbol.
 *
 */
public class HostIs extends RecipientFilter {

    /**
     * Set of the hosts to be filtered from recipient pool.
     */
    private Set hosts;

    /**
     * Creates HostIs filter.
     * 
     * @param name Filter name
     */
    public HostIs(String name) {
        super(name);
    }
    
    /**
     * Initializes this instance. Tokenizes condition to
     * set of lower case host names.
     *
     * @param ctx The mail agent context of this agent
     *
     * @throws MailException An error occured while initializing
     *                       the instance
     */
    protected void init(MailAgentContext ctx) throws MailException {
        super.init(ctx);
	// Hosts are split on commas, trimmed and lower-cased, and StringTokenizer skips empty tokens
	// from repeated commas. For example " Example.ORG ,mail.example.net" gives {example.org,
	// mail.example.net}.
	StringTokenizer tokens = new StringTokenizer(condition, ",");
	hosts = new HashSet(tokens.countTokens());
	while (tokens.hasMoreTokens()) {
	    hosts.add(tokens.nextToken().trim().toLowerCase());
	}
    }
    
    /**
     * Filters matched hosts from the collection.
     *
     * @param recipient Recipient to filter from recipient
     *                  collection
     *
     * @return <tt>true</tt> if the recipient matches or
     *         <tt>false</tt> otherwise
     */
    protected boolean filterRecipient(Recipient recipient) {
	 // With checkOriginal set, an alias takes precedence over the recipient's host. An alias
	 // without '@' is compared whole, because indexOf returns -1 and substring starts at 0.
	 if (checkOriginal) {
	    String alias = recipient.getAlias();
	    if (alias != null) {
		return hosts.contains(alias.substring(alias.indexOf('@') + 1).toLowerCase());
	    }
	}
	return hosts.contains(recipient.getHost());
    }

}
