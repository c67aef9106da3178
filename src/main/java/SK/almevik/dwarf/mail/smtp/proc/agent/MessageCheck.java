package SK.almevik.dwarf.mail.smtp.proc.agent;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.mime.MimeException;
import SK.almevik.dwarf.mail.smtp.Recipient;
import SK.almevik.dwarf.mail.smtp.proc.MailAgent;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentMessage;
import SK.almevik.dwarf.mail.smtp.proc.Preprocessing;

import java.util.Collection;
import java.util.Iterator;

/**
 * Base class of the agents that check a message before delivery and fail
 * it when it does not pass.
 */
public abstract class MessageCheck extends MailAgent implements Preprocessing {

    public MessageCheck(String name) {
        super(name);
    }

    /**
     * Fails every recipient not yet finished with the given status.
     *
     * @param message the checked message
     * @param recipients the recipients to fail
     * @param status the delivery status code, such as <tt>5.7.7</tt>
     * @param text the delivery status message
     */
    protected void fail(MailAgentMessage message, Collection recipients, String status,
            String text) throws MailException {
        log(LOG_INFO, message.getSMTPid() + " failed [status=" + status + ", cause=\"" + text + "\"]");
        for (Iterator i = recipients.iterator(); i.hasNext(); ) {
            Recipient rcpt = (Recipient)i.next();
            if (!rcpt.isFinished()) {
                rcpt.finish(Recipient.FAILED, status, text);
            }
        }
    }

    /**
     * Fails every recipient not yet finished because of a MIME error.
     */
    protected void fail(MailAgentMessage message, Collection recipients, String status,
            String text, MimeException cause) throws MailException {
        fail(message, recipients, status, text + ": " + cause.getMessage());
    }
}
