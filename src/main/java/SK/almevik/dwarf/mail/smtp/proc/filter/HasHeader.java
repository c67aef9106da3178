package SK.almevik.dwarf.mail.smtp.proc.filter;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.mime.MimePart;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentMessage;
import SK.almevik.dwarf.mail.smtp.proc.MailFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Filter checking whether the processed message contains supplied
 * header. If so, the entire collection of supplied recipients is
 * accepted.
 *
 * <p>This filter uses header name as its condition.</p>
 *
 */
public class HasHeader extends MailFilter {

    /**
     * Creates HasHeader filter.
     *
     * @param name Filter name
     */
    public HasHeader(String name) {
        super(name);
    }

    /**
     * Accepts entire recipient pool if the message contains required
     * header. A copy of the supplied pool of recipients is returned
     * in this case.
     *
     * <p>If the message does not contain required header then empty
     * collection would be returned, so the message will be effectively
     * dismissed from any further processing.</p>
     *
     * @param msg The message currently being processed
     * @param recipientPool Supplied collection of processed
     *                      <tt>Recipient</tt> objects
     *
     * @return Copy of the recipient pool or empty collection if
     *         the message does not contain required header
     */
    protected Collection filter(MailAgentMessage msg,
                                Collection recipientPool)
        throws MailException {

        MimePart part = msg.getMimePart();
        // condition holds the header name. Only presence is tested, and the header value is not
        // inspected. On a match a new HashSet copy of the pool is returned, otherwise the
        // immutable Collections.EMPTY_SET.
        String header = part.getHeader(condition, null);
        
        // Return shallow copy of recipientPool if the header is present
        return (header != null) ? new HashSet(recipientPool) : Collections.EMPTY_SET;
    }

}
