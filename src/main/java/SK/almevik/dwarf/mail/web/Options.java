/*
 * Per-user webmail settings, kept as string entries in a Properties map behind typed getters and
 * setters. The constructor fills in a default for each key. setUserName then loads any stored
 * options for that user from the first SMTPServer's user store and copies them over the defaults.
 * store writes this object back under the same mapped user name, so it needs setUserName to have
 * run first. Because the user field is transient, serializing the object keeps only the settings.
 */
package SK.almevik.dwarf.mail.web;

import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.MailHost;
import SK.almevik.dwarf.mail.smtp.SMTPServer;
import SK.almevik.dwarf.main.Main;
import SK.almevik.dwarf.main.MainServer;

import java.util.List;
import java.util.Properties;

public class Options extends Properties {
	private static final long serialVersionUID = 18349034891001427L;

	public static final String KEY_DISPLAY_NAME = "displayName";
	public static final String KEY_FROM_ADDRESS = "fromAddress";
	public static final String KEY_PAGE_SIZE = "pageSize";
	public static final String KEY_REFRESH_ON_CLOSE = "refreshOnClose";
	public static final String KEY_REFRESHING_INTERVAL = "refreshingInterval";
	public static final String KEY_FOLDERS_TOTALS = "foldersTotals";
	public static final String KEY_SENT_FOLDER = "sentFolder";
	public static final String KEY_SIGNATURE = "signature";

	/**
	 * Set only by setUserName and read by store to find where to save; it is not part of the
	 * property map.
	 */
	private transient String user;

	/**
	 * Every key gets a value here, so the int getters never parse a missing key, which would throw
	 * NumberFormatException.
	 */
	public Options() {
		setDisplayName("");
		setFromAddress("");
		setPageSize(20);
		setRefreshOnClose(false);
		setRefreshingInterval(0);
		setFoldersTotals(true);
		setSentFolder("");
		setSignature("");
	}

	public String getUserName() {
		return user;
	}

	/**
	 * If the store returns null, the constructor defaults stay as they are; otherwise each value
	 * is copied through its setter into this map.
	 */
	public void setUserName(String user)
		throws ServiceException, MailException
	{
		this.user = user;

		MainServer main = Main.getMainServer();
		List servers = main.getServices(SMTPServer.class);
		if (servers.isEmpty())
			throw new MailException("No SMTPServer instance found");

		// When several SMTPServer services are registered, only the first one is used.
		SMTPServer smtp = (SMTPServer) servers.get(0);

		MailHost host = smtp.getMailHostByUser(user);
		String mappedUser = host.mapVirtualUser(user);

		Options opt = smtp.getUserStore(user).readOptions(mappedUser);
		if (opt != null) {
			setDisplayName(opt.getDisplayName());
			setFromAddress(opt.getFromAddress());
			setPageSize(opt.getPageSize());
			setRefreshOnClose(opt.getRefreshOnClose());
			setRefreshingInterval(opt.getRefreshingInterval());
			setFoldersTotals(opt.getFoldersTotals());
			setSentFolder(opt.getSentFolder());
			setSignature(opt.getSignature());
		}
	}

	/**
	 * Repeats the lookup from setUserName, so the options are saved under the same mapped name
	 * they were read from.
	 */
	public void store()
		throws ServiceException, MailException
	{
		MainServer main = Main.getMainServer();
		List servers = main.getServices(SMTPServer.class);
		if (servers.isEmpty())
			throw new MailException("No SMTPServer instance found");

		SMTPServer smtp = (SMTPServer) servers.get(0);
		MailHost host = smtp.getMailHostByUser(user);
		String mappedUser = host.mapVirtualUser(user);

		smtp.getUserStore(user).storeOptions(mappedUser, this);
	}

	public String getDisplayName() {
		return getProperty(KEY_DISPLAY_NAME);
	}

	public void setDisplayName(String displayName) {
		setProperty(KEY_DISPLAY_NAME, displayName);
	}

	public String getFromAddress() {
		return getProperty(KEY_FROM_ADDRESS);
	}

	public void setFromAddress(String fromAddress) {
		setProperty(KEY_FROM_ADDRESS, fromAddress);
	}

	/**
	 * A stored value that is not numeric throws NumberFormatException here.
	 */
	public int getPageSize() {
		return Integer.parseInt(getProperty(KEY_PAGE_SIZE));
	}

	public void setPageSize(int pageSize) {
		setProperty(KEY_PAGE_SIZE, String.valueOf(pageSize));
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any case, so any other stored text reads as
	 * false.
	 */
	public boolean getRefreshOnClose() {
		return Boolean.valueOf(getProperty(KEY_REFRESH_ON_CLOSE)).booleanValue();
	}

	public void setRefreshOnClose(boolean refreshOnClose) {
		setProperty(KEY_REFRESH_ON_CLOSE, String.valueOf(refreshOnClose));
	}

	public int getRefreshingInterval() {
		return Integer.parseInt(getProperty(KEY_REFRESHING_INTERVAL));
	}

	public void setRefreshingInterval(int refreshingInterval) {
		setProperty(KEY_REFRESHING_INTERVAL, String.valueOf(refreshingInterval));
	}

	public boolean getFoldersTotals() {
		return Boolean.valueOf(getProperty(KEY_FOLDERS_TOTALS)).booleanValue();
	}

	public void setFoldersTotals(boolean flag) {
		setProperty(KEY_FOLDERS_TOTALS, String.valueOf(flag));
	}

	public String getSentFolder() {
		return getProperty(KEY_SENT_FOLDER);
	}

	public void setSentFolder(String sentFolder) {
		setProperty(KEY_SENT_FOLDER, sentFolder);
	}

	public String getSignature() {
		return getProperty(KEY_SIGNATURE);
	}

	public void setSignature(String signature) {
		setProperty(KEY_SIGNATURE, signature);
	}

}
