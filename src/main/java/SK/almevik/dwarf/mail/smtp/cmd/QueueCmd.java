package SK.almevik.dwarf.mail.smtp.cmd;

import SK.almevik.dwarf.IllegalServiceClassException;
import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.smtp.SMTPServer;
import SK.almevik.dwarf.main.Command;
import SK.almevik.dwarf.main.CommandException;

import java.io.PrintWriter;
import java.io.Writer;

import javax.security.auth.Subject;

/**
 * Manages the mail queue.
 *
 * <b>Warning:</b>
 * This service is security sensitive, its permissions should be
 * carefuly checked when using it together with SMTP SubjectServer.
 */
public class QueueCmd extends Command {

	/**
	 * Set only in init, so execute relies on init having run first.
	 */
	private SMTPServer server;


public QueueCmd(String name) {
	super(name);
}

public String getDescription() {
	return "manages the mail queue";
}

public void printHelp(PrintWriter out) {

	out.println(getDescription());
	out.println();
	out.println("usage:");
	out.println("> queue list");
	out.println("> queue list details");
	out.println("> queue run node");
	out.println("> queue run noforce node");
}

public void init(Server parent) throws ServiceException {

	// check if parent service is off a proper class
	if (!(parent instanceof SMTPServer)) {
		throw new IllegalServiceClassException(SMTPServer.class);
	}

	super.init(parent);
	server = (SMTPServer) parent;
}

protected void execute(Subject subject, Service service, String[] args, Writer out) throws CommandException {

	if (args.length > 0) {

		if ("list".equals(args[0])) {

			// Any second word other than "details", or extra words, gives the plain listing.
			boolean details = false;

			if (args.length == 2) {

				details = args[1].equals("details");
			}
			// Autoflush pushes each listed line to out as it is printed. The writer is not closed,
			// so out stays open.
			PrintWriter pw = new PrintWriter(out, true);
			try {
				server.listMessages(details, pw);
			} catch (MailException me) {
				throw new CommandException(me.getMessage(), me);
			}

		} else if ("run".equals(args[0])) {

			// With no further words, every node is run with force. With two words, "noforce" is
			// read as the flag, not as a node name. With three words, the flag comes first. Words
			// beyond three are ignored.
			String node = "#all";
			boolean doForce = true;

			if (args.length == 2) {

				if (args[1].equals("noforce")) {
					doForce = false;
				} else {
					node = args[1];
				}

			} else if (args.length == 3) {

				node = args[2];

				if (args[1].equals("noforce")) {
					doForce = false;
				}
			}
			// run the queue
			server.runQueue(node, doForce);

		} else {

			throw new CommandException("Invalid command argument");
		}

	} else {

		throw new CommandException("Invalid number of arguments");
	}
}
}
