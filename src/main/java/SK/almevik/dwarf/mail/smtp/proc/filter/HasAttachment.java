package SK.almevik.dwarf.mail.smtp.proc.filter;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.mime.MimePart;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentMessage;
import SK.almevik.dwarf.mail.smtp.proc.MailFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Filter checking whether the processed message is a multipart
 * message. If so, the entire collection of supplied recipients
 * is accepted.
 *
 * <p>This class does not use any condition to aid the filtering process.</p>
 *
 */
public class HasAttachment extends MailFilter {

    /**
     * Creates HasAttachment filter.
     *
     * @param name Filter name
     */
    public HasAttachment(String name) {
        super(name);
    }

    /**
     * Accepts entire recipient pool if the message is of
     * <tt>multipart/*</tt> type. A copy of the supplied pool
     * of recipients is returned in this case.
     *
     * <p>Otherwise empty collection is returned, so the message
     * will be effectively dismissed from any further processing.</p>
     *
     * @param msg The message currently being processed
     * @param recipientPool Supplied collection of processed
     *                      <tt>Recipient</tt> objects
     *
     * @return Copy of the recipient pool or empty collection if
     *         the message is not multipart
     */
    protected Collection filter(MailAgentMessage msg,
                                Collection recipientPool)
        throws MailException {
        // Return shallow copy of recipientPool for multipart messages
        MimePart part = msg.getMimePart(); 
        // Any multipart subtype matches, so a multipart message passes even if none of its parts
        // is an attachment. On a match the caller gets a new HashSet it may change;
        // Collections.EMPTY_SET is immutable and must not be added to.
        return (part.isMimeType("multipart/*")) ? new HashSet(recipientPool) : Collections.EMPTY_SET;
    }
    
}
