/*
 * Per-session webmail state: the user, the root folder of their mail store, the currently selected
 * folder and the page number. setUserName resolves the root folder through the first SMTPServer.
 * setFolderName must come after it and resets paging. Until a folder is selected, getFolder and
 * getFolderName throw SessionExpiredException.
 */
package SK.almevik.dwarf.mail.web;

import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.MailHost;
import SK.almevik.dwarf.mail.smtp.SMTPServer;
import SK.almevik.dwarf.mail.store.MailFolder;
import SK.almevik.dwarf.main.Main;
import SK.almevik.dwarf.main.MainServer;

import java.util.List;

public class Webmail {
	private String user;
	private MailFolder defaultFolder;
	private MailFolder folder;
	private int pageNumber;

	public String getUserName() {
		return user;
	}

	/**
	 * This replaces the root folder but leaves any previously selected folder and page number
	 * unchanged.
	 */
	public void setUserName(String user)
		throws ServiceException, MailException
	{
		this.user = user;

		MainServer main = Main.getMainServer();
		List servers = main.getServices(SMTPServer.class);
		if (servers.isEmpty())
			throw new MailException("No SMTPServer instance found");

		SMTPServer smtp = (SMTPServer) servers.get(0);
		MailHost host = smtp.getMailHostByUser(user);
		String mappedUser = host.mapVirtualUser(user);

		defaultFolder = smtp.getMailStore(user).getDefaultFolder(mappedUser);
	}

	public String getFolderName()
		throws SessionExpiredException
	{
		// If no folder has been selected yet, the session is treated as expired.
		if (folder == null)
			throw new SessionExpiredException("User session has expired");

		return folder.getFullName();
	}

	public void setFolderName(String folderName)
		throws MailException
	{
		// Before setUserName, defaultFolder is null and this throws NullPointerException.
		folder = defaultFolder.getFolder(folderName);
		// Creates a missing folder so that later opens find it.
		if (!folder.exists()) folder.create();
		// Paging restarts at page 1 for each newly selected folder.
		pageNumber = 1;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public MailFolder getDefaultFolder() {
		return defaultFolder;
	}

	public MailFolder getFolder()
		throws SessionExpiredException
	{
		if (folder == null)
			throw new SessionExpiredException("User session has expired");

		return folder;
	}
}
