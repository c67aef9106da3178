package SK.almevik.dwarf.mail.smtp.proc.filter;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentContext;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentMessage;
import SK.almevik.dwarf.mail.smtp.proc.MailFilter;
import SK.almevik.dwarf.tcpip.InetHostSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Filter checking whether the IP address of the client connected
 * to this server belongs to the host set specified as the filter
 * condition.
 *
 * <p>The condition for this filter is a host set, for example
 * <tt>"10.0.0.0/8,127.0.0.1,203.0.113.15"</tt>.</p>
 *
 */
public class RemoteAddrIs extends MailFilter {

    /**
     * The set representation of condition. Is
     * <tt>null</tt> before initialization.
     */
    private InetHostSet hostSet;

    /**
     * Creates RemoteAddrIs filter.
     * 
     * @param name Filter name
     */
    public RemoteAddrIs(String name) {
        super(name);
    }
    
    /** 
     * Initializes RemoteAddrIs filter. The condition will
     * be transfered into <tt>InetHostSet</tt>.
     * 
     * @param ctx The mail agent context of this agent
     *
     * @throws MailException An error occured while initializing
     *                          the instance
     */
    protected void init(MailAgentContext ctx) throws MailException {
	// On a match filter returns a new HashSet copy of the pool, otherwise the immutable
	// Collections.EMPTY_SET.
	super.init(ctx);
	// The condition is parsed once here. filter depends on hostSet being set, so init must run
	// before any message is filtered, and a later change to condition has no effect until init
	// runs again.
	hostSet = new InetHostSet(condition);
    }

    /**
     * Accepts entire recipient pool if the client IP address
     * belongs to the host set of this filter.
     *
     * <p>A copy of the supplied pool of recipients is returned
     * in the case that remote IP address of the connected
     * client matched the condition. Otherwise empty collection is
     * returned.</p>
     *
     * @param msg The message currently being processed
     * @param recipientPool Supplied collection of processed
     *                      <tt>Recipient</tt> objects
     *
     * @return Copy of the recipient pool or empty collection if
     *         the client address does not match the condition
     */
    protected Collection filter(MailAgentMessage msg,
                                Collection recipientPool) {
        // Return shallow copy of recipientPool if the address matches
	return (hostSet.implies(msg.getClientAddress())) ? new HashSet(recipientPool) : Collections.EMPTY_SET;
    }

}
