package SK.almevik.dwarf.mail.smtp;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.MailServer;
import SK.almevik.dwarf.mail.mime.MimeMessageBuilder;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentContext;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collection;

/**
 * PLACEHOLDER so that the tree compiles; the real server comes with issues 2, 4 and 5.
 */
public class SMTPServer extends MailServer implements MailAgentContext {

    public SMTPServer(String name) {
        super(name);
        setHandlerClass(SMTPHandler.class);
    }

    private static UnsupportedOperationException todo() {
        return new UnsupportedOperationException("SMTPServer is not written yet");
    }

    public String getHostName() { throw todo(); }
    public boolean isLocalHost(String host) { throw todo(); }
    public boolean isLocalUser(String address) { throw todo(); }
    public SMTPMessage getMessageInstance() throws MailException { throw todo(); }
    public void sendMessage(SMTPMessage smsg, Collection rcpts) { throw todo(); }
    public void sendMessage(MimeMessageBuilder mib) { throw todo(); }
    public void storeMessage(String user, String folder, String from, InputStream data) { throw todo(); }
    public Collection expandAlias(SMTPMessage message, Recipient recipient) throws MailException { throw todo(); }
    public void enqueueMessage(SMTPMessage message, Node node) { throw todo(); }
    public boolean isDeferred(String host) { throw todo(); }
    public boolean isEtrnNode(String node) { throw todo(); }
    public void runQueue(String node, boolean force) { throw todo(); }
    public void listMessages(boolean details, PrintWriter out) throws MailException { throw todo(); }
}
