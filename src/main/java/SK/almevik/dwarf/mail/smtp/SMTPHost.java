package SK.almevik.dwarf.mail.smtp;

import SK.almevik.dwarf.IllegalServiceClassException;
import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.MailHost;

/**
 * The abstract mail host class. This class is extended from {@link
 * SK.almevik.dwarf.mail.MailHost MailHost} to store the SMTP specific
 * functions, like alias expanding.
 *
 */
public abstract
class SMTPHost extends MailHost
{
	public
	SMTPHost(String name)
	{
		super(name);
	}


	public
	void init(Server parent)
	 throws ServiceException
	{
		// A host may only be placed under an SMTPServer. Any other parent is refused before the
		// superclass sets anything up.
		if(!(parent instanceof SMTPServer))
		{
			throw new IllegalServiceClassException(SMTPServer.class);
		}
		super.init(parent);
	}


	/**
	 * Expands localpart of this host aliases to set of mailboxes or local
	 * mailbox.
	 *
	 * @param value the localpart of the alias
	 */
	public abstract
	String[] expandAlias(String value);


	/**
	 * Reloads configuration (i.e. read all the aliases again).
	 */
	public abstract
	void reload()
	 throws MailException;
}
