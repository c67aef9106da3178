package SK.almevik.dwarf.mail.smtp.proc.filter;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentMessage;
import SK.almevik.dwarf.mail.smtp.proc.MailFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Filter passing the whole recipient pool unless the message is a DSN, recognised by an empty
 * envelope sender together with the LOCAL protocol.
 */
public class IsNotDSN extends MailFilter {

    /**
     * Creates IsNotDSN filter.
     * 
     * @param name Filter name
     */
    public IsNotDSN(String name) {
        super(name);
    }
    
    /**
     * Drops all recipients of DSN messages (empty sender and
     * local protocol).
     *
     * @param msg The message currently being processed
     * @param recipientPool Supplied collection of processed
     *                      <tt>Recipient</tt> objects
     *
     * @return Empty collection for DSN messages or shallow
     *         copy of recipient pool otherwise
     */
    protected Collection filter(MailAgentMessage msg,
                                Collection recipientPool)
        throws MailException {

        // Both conditions must hold, so an empty sender arriving over any other protocol still
        // passes.
        String from = msg.getFrom();
        String protocol = msg.getProtocol();

        // Return shallow copy of recipientPool unless the message is a DSN
        return (from.equals("") && protocol.equals("LOCAL")) ? Collections.EMPTY_SET : new HashSet(recipientPool);
    }
}
