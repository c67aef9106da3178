/*
 * Treats an incoming message as a batch of console commands. The decoded body's first line is a
 * username, the second a password, and each following non-blank line is run through the main
 * server's console under that login. Recipients not already finished are marked delivered before
 * the body is read. All command output, or the login or authorization error text, is gathered in
 * memory and mailed back to the original From address as a quoted-printable text reply.
 */
package SK.almevik.dwarf.mail.sample;

import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.auth.AuthId;
import SK.almevik.dwarf.auth.login.BasicCallbackHandler;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.mime.MimeMessageBuilder;
import SK.almevik.dwarf.mail.mime.MimePart;
import SK.almevik.dwarf.mail.smtp.Recipient;
import SK.almevik.dwarf.mail.smtp.SMTPParameters;
import SK.almevik.dwarf.mail.smtp.proc.MailAgent;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentMessage;
import SK.almevik.dwarf.mail.smtp.proc.Preprocessing;
import SK.almevik.dwarf.main.Console;
import SK.almevik.dwarf.main.Main;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.AccessControlException;
import java.util.Collection;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

public class ConsoleCommand extends MailAgent implements Preprocessing {

    public ConsoleCommand(String name) {
        super(name);
    }

    /**
     * Only recipients that are not yet finished get DELIVERED with code 2.1.5; recipients finished
     * earlier keep their result.
     */
    protected void preprocess(MailAgentMessage message, Collection rcpts) throws IOException, MailException {
        Iterator i = rcpts.iterator();
        while (i.hasNext()) {
            Recipient rcpt = (Recipient) i.next();
            if (!rcpt.isFinished()) {
                rcpt.finish(Recipient.DELIVERED, "2.1.5", "Delivered to mail agent");
            }
        }

        // Output is buffered in memory through a writer using the platform default charset and
        // becomes the reply body at the end.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Writer writer = new OutputStreamWriter(out);
        MimePart part = message.getMimePart();
        BufferedReader in = null;
        try {
            // read username and password
            in = new BufferedReader(new InputStreamReader(part.getDecodedInputStream()));
            String username = in.readLine();
            // A body with no lines stops here with MailException before any login, and in that
            // case no reply message is sent.
            if (username == null) {
                throw new MailException("No username");
            }

            String password = in.readLine();
            if (password == null) {
                throw new MailException("No password");
            }

            // Only login and authorization failures are caught here; their text is written into
            // the output so the sender still receives a reply.
            try {
                // authenticate user
                Subject subject = new Subject();
                Console console = Main.getMainServer().getConsole();
                // The same Subject given to login is then passed to every execute and to logout.
                AuthId authId = console.login(subject, new BasicCallbackHandler(username, password.toCharArray()));

                // execute commands
                String command;
                while ((command = in.readLine()) != null) {
                    // Lines are trimmed and blank ones skipped; each command's output is preceded
                    // by a header line, e.g. "\r\n#command=status\r\n", so results can be matched
                    // to commands.
                    command = command.trim();
                    if (command.length() > 0) {
                        writer.write("\r\n#command=" + command + "\r\n");
                        console.execute(subject, command, writer);
                    }
                }

                // Logout is reached only when every command returned without one of the caught
                // exceptions.
                console.logout(authId, subject);
            } catch (LoginException le) {
                String msg = "Failed login [user=" + username + ", cause=\"" + le.getMessage() + "\"]";
                log(Service.LOG_INFO, msg);
                writer.write(msg);
            } catch (AccessControlException ace) {
                log(Service.LOG_ERROR, "Error while user authorization", ace);
                writer.write("Unauthorized access [user=" + username + ", cause=\"" + ace.getMessage() + "\"]");
            }
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }

        // Send the command output back to the sender
        writer.flush();
        // The reply goes from the postmaster address to the original From header, carries
        // In-Reply-To only when the original has a Message-Id, and is submitted through the agent
        // context.
        MimeMessageBuilder msg = new MimeMessageBuilder();
        String postmaster = ((SMTPParameters) getParameters()).getPostmasterAddress();
        msg.setFrom("Mail Delivery Subsystem <" + postmaster + ">");
        msg.setTo(part.getHeader("From", null));
        msg.setSubject("Output of console command");
        if (part.getHeader("Message-Id", null) != null) msg.setHeader("In-Reply-To", part.getHeader("Message-Id", null));
        ByteArrayInputStream buf = new ByteArrayInputStream(out.toByteArray());
        msg.setContent(buf, "text/plain", "quoted-printable");
        context.sendMessage(msg);
    }

}
