/*
 * Console command bound to an SMTPServer parent that reloads one mail host named by its single
 * argument. init must run first, since it sets the server field used by execute. execute looks the
 * host up by id, casts it to SMTPHost and calls reload. A MailException from reload becomes a
 * CommandException, and the confirmation is printed only after reload returns.
 */
package SK.almevik.dwarf.mail.smtp.cmd;

import SK.almevik.dwarf.IllegalServiceClassException;
import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.smtp.SMTPHost;
import SK.almevik.dwarf.mail.smtp.SMTPServer;
import SK.almevik.dwarf.main.Command;
import SK.almevik.dwarf.main.CommandException;

import java.io.PrintWriter;
import java.io.Writer;

import javax.security.auth.Subject;

/**
 * Reloads the alias databases.
 *
 * <b>Warning:</b>
 * This service is security sensitive, its permissions should be
 * carefuly checked when using it together with SMTP SubjectServer.
 */
public class ReloadCmd extends Command {

	private SMTPServer server;


public ReloadCmd(String name) {
	super(name);
}

public String getDescription() {
	return "reloads the alias databases";
}

public void printHelp(PrintWriter out) {

	out.println(getDescription());
	out.println();
	out.println("usage:");
	out.println("> reload hostId");
}

/**
 * Any parent that is not an SMTPServer is rejected before super.init, so the later cast in this
 * method cannot fail.
 */
public void init(Server parent) throws ServiceException {

	// check if parent service is off a proper class
	if (!(parent instanceof SMTPServer)) {
		throw new IllegalServiceClassException(SMTPServer.class);
	}

	super.init(parent);
	server = (SMTPServer) parent;
}

protected void execute(Subject subject, Service service, String[] args, Writer out) throws CommandException {

	// Exactly one argument is accepted, so "reload" alone or "reload a b" both fail with the same
	// error.
	if (args.length == 1) {

		PrintWriter pw = new PrintWriter(out, true);

		// An unknown id yields null and is reported as "Host not found" before reload could be
		// called on null.
		SMTPHost host = (SMTPHost) server.getMailHost(args[0]);
		if (host == null) throw new CommandException("Host not found");

		try {
			host.reload();
		} catch (MailException me) {
			throw new CommandException(me.getMessage(), me);
		}
		pw.println("Databases have been reloaded successfuly");

	} else {

		throw new CommandException("Invalid number of arguments");
	}
}
}
