package SK.almevik.dwarf.mail.smtp.proc.filter;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentContext;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentMessage;
import SK.almevik.dwarf.mail.smtp.proc.MailFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Filter checking the size of the processed message against
 * the size supplied in the condition of this filter.
 *
 * <p>The condition for this filter is a number optionally followed
 * by a multiplier. As the multipliers can be used following letters:
 * <tt>K, M, G</tt> or their lowercase forms. Valid conditions are like
 * <tt>"25M"</tt> or <tt>"1024K"</tt>.</p>
 *
 */
public class SizeGreaterThan extends MailFilter {

    /**
     * Size limit for messages to be processed
     */
    private long size;

    /**
     * Creates SizeGreaterThan filter.
     * 
     * @param name Filter name
     */
    public SizeGreaterThan(String name) {
        super(name);
    }
    
    /** 
     * Initializes SizeGreaterThan filter. The condition will
     * be transfered into <tt>size</tt> limit in bytes.
     * 
     * @param ctx The mail agent context of this agent
     *
     * @throws MailException An error occured while initializing
     *                          the instance
     */
    protected void init(MailAgentContext ctx) throws MailException {
        super.init(ctx);
	int mult = 1;
	String cond = condition;
	// A one-character condition is never treated as having a suffix, so "K" alone reaches
	// parseLong unchanged.
	if (cond.length() > 1) {
	    char last = cond.charAt(cond.length() - 1);
	    if (last == 'k' || last == 'K') {
		mult = 1024;
	    } else if (last == 'm' || last == 'M') {
		mult = 1024 * 1024;
	    } else if (last == 'g' || last == 'G') {
		mult = 1024 * 1024 * 1024;
	    }
	    // Only a recognised suffix is stripped. Any other trailing character stays and makes
	    // Long.parseLong throw NumberFormatException, and so does surrounding whitespace.
	    if (mult != 1) {
		cond = cond.substring(0, cond.length() - 1);
	    }
	}
	// For example "25M" gives 25 * 1048576 = 26214400 bytes. mult is at most 1024 * 1024 * 1024 =
	// 1073741824, which still fits an int, and the product is computed as a long. filter compares
	// strictly, so a message of exactly this size does not match.
	size = Long.parseLong(cond) * mult;
    }

    /**
     * Accepts entire recipient pool if the processed message
     * size is greater than the condition of this filter.
     *
     * <p>A copy of the supplied pool of recipients is returned
     * in the case of greater message size than specified in the
     * condition. Otherwise empty collection is returned.</p>
     *
     * @param msg The message currently being processed
     * @param recipientPool Supplied collection of processed
     *                      <tt>Recipient</tt> objects
     *
     * @return Copy of the recipient pool or empty collection
     *         if the message is not greater than the limit
     */
    protected Collection filter(MailAgentMessage msg,
                                Collection recipientPool)
        throws MailException {
        // Return shallow copy of recipientPool for larger messages
	return (msg.getMessageSize() > size) ? new HashSet(recipientPool) : Collections.EMPTY_SET;
    }

}
