/*
 * Console command that builds one test message from a properties file and starts threads that each
 * submit it repeatedly to the parent SMTP server. The file path defaults to a sample under conf
 * and may be given as the first argument. The file supplies addresses, subject, text, an optional
 * attachment and the client, message and pause counts. The built message sits in a field read by
 * every sender thread, which lock on it while sending.
 */
package SK.almevik.dwarf.mail.sample;

import SK.almevik.dwarf.IllegalServiceClassException;
import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.mime.MimeMessageBuilder;
import SK.almevik.dwarf.mail.mime.MimePartBuilder;
import SK.almevik.dwarf.mail.smtp.SMTPServer;
import SK.almevik.dwarf.main.Command;
import SK.almevik.dwarf.main.CommandException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Properties;

import javax.security.auth.Subject;

public class MailClient extends Command {

    private SMTPServer server;
    /**
     * Message from the most recent execute; each execute replaces it, so senders still running
     * pick up the new message on their next send.
     */
    private MimeMessageBuilder msg;

    public MailClient(String name) {
        super(name);
    }

    @Override
    public String getDescription() {
        return "sends testing messages via local server";
    }

    @Override
    public void printHelp(PrintWriter out) {
        out.println(getDescription());
        out.println();
        out.println("usage:");
        out.println("> mail [properties_file]");
    }

    @Override
    public void init(Server parent) throws ServiceException {
        // Senders call the parent's sendMessage, so any parent that is not an SMTP server is
        // rejected before the base class is initialised.
        if (!(parent instanceof SMTPServer)) {
            throw new IllegalServiceClassException(SMTPServer.class);
        }

        super.init(parent);
        server = (SMTPServer) parent;
    }

    @Override
    protected void execute(Subject subject, Service service, String [] args, Writer out) throws CommandException {
        try {
            String propname = "conf/samples/mail/mailclient.properties";
            // Only the first argument is used; any further arguments are ignored.
            if (args.length > 0) {
                propname = args [0];
            }

            Properties props = new Properties();
            InputStream propsIn = new FileInputStream(new File(propname));
            // The stream is closed even when loading fails, and any error here ends up wrapped in
            // a CommandException by the catch below.
            try {
                props.load(propsIn);
            } finally {
                propsIn.close();
            }

            msg = new MimeMessageBuilder();
            msg.setFrom(props.getProperty("from"));
            msg.setTo(props.getProperty("to"));
            msg.setSubject(props.getProperty("subject"));

            String attachment = props.getProperty("attachment");
            // Only the exact string "true" selects a multipart/mixed message with a text part and
            // a file part; any other value, or none, gives a single-part message holding the text.
            if ("true".equals(attachment)) {
                MimePartBuilder part = new MimePartBuilder();
                part.setName("Message Text");
                part.setContent(props.getProperty("text"));
                msg.addMimePart(part);

                part = new MimePartBuilder();
                String filename = props.getProperty("attachment-file-name");
                File file = new File(filename);
                part.setName(file.getName());
                // Without these properties the file is attached as application/octet-stream in
                // base64.
                String type = props.getProperty("attachment-mime-type", "application/octet-stream");
                String enc = props.getProperty("attachment-transfer-encoding", "base64");
                InputStream in = new FileInputStream(file);
                part.setContent(in, type, enc);
                in.close();
                msg.addMimePart(part);
                msg.setContentType("multipart/mixed");
            } else {
                msg.setContent(props.getProperty("text"));
            }

            // These three properties must be present integers; a missing or non-numeric value
            // throws NumberFormatException, wrapped as CommandException, after the message has
            // already been built.
            int clients = Integer.parseInt(props.getProperty("clients"));
            int messages = Integer.parseInt(props.getProperty("messages"));
            int pause = Integer.parseInt(props.getProperty("pause"));

            PrintWriter pw = new PrintWriter(out, true);
            // For example clients=3 and messages=10 start three threads making 30 sends in total;
            // execute returns without waiting for them.
            pw.println("Starting " + clients + " clients, each sending " + messages + " messages");
            for (int i = 0; i < clients; i++) {
                new Sender(this, messages, pause).start();
            }

        } catch (Exception e) {
            throw new CommandException(e);
        }
    }

    /**
     * Sends the shared message the given number of times, pausing between sends but not after the
     * last one.
     */
    private static class Sender extends Thread {

        private int messages;
        private int pause;
        private final MailClient mailClient;

        Sender(MailClient mailClient, int messages, int pause) {
            this.mailClient = mailClient;
            this.messages = messages;
            this.pause = pause;
        }

        @Override
        public void run() {
            // The loop sends first and counts afterwards, so a count of zero or less still sends
            // once: with messages=0, --messages gives -1 and the loop breaks after the first send.
            while (true) {
                try {
                    // Locking on the message keeps two senders from using the same builder at the
                    // same time.
                    synchronized (mailClient.msg) {
                        mailClient.server.sendMessage(mailClient.msg);
                    }
                } catch (Exception e) {
                    // A failed send is logged, still counts toward the total, and the thread
                    // carries on.
                    mailClient.log(Service.LOG_ERROR, "Error while sending message", e);
                }
                if (--messages <= 0) {
                    break;
                }
                // Waiting on the thread's own monitor acts as a pause of pause*1000 milliseconds;
                // zero skips it, and an interrupt only ends that pause early.
                synchronized (this) {
                    try {
                        if (pause > 0)
                            wait(pause * 1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }
}
