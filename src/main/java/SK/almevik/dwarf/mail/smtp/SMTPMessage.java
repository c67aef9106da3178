/*
 * Holds the envelope of one SMTP message (sender, client and server addresses, DSN and DELIVERBY
 * parameters, 8BITMIME flag) and its recipients, while subclasses supply content, size and
 * storage. Most envelope setters and the public addRecipient call checkStored, which throws
 * IllegalStateException once the subclass reports the message stored, so those fields are fixed
 * after storing. Recipients sit in a transient HashSet that each accessor creates lazily, so they
 * are not serialized with the message and are written through storeRecipients instead. The message
 * counts as finished only when every recipient is finished.
 */
package SK.almevik.dwarf.mail.smtp;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.mime.MimePart;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class is an abstract base for all message-related classes in SMTP.
 * It also keeps track of all message's recipients.
 *
 */
public abstract
class SMTPMessage implements Serializable, MailAgentMessage
{
	private static final long serialVersionUID = 12019387492813288L;


	protected
	SMTPMessage()
	{}


	public
	long getTime()
	{
		return time;
	}

	public
	String getDate()
	{
		return SMTPUtils.formatSMTPDate(new Date(time));
	}

	public final
	String getSMTPid()
	{
		return smtpId;
	}

	public
	String getProtocol()
	{
		return protocol;
	}

	public
	String getClientDomain()
	{
		return clientDomain;
	}

	public
	InetAddress getClientAddress()
	{
		return clientAddress;
	}

	public
	InetAddress getServerAddress()
	{
		return serverAddress;
	}

	public
	void setFrom(String from)
	{
		checkStored();

		// A bracketed path such as "<a@b>" loses its first and last characters; a value without a
		// leading "<" is kept as given.
		if(from.startsWith("<"))
		{
			from = from.substring(1, from.length() - 1);
		}

		this.from = from;
	}

	/**
	 * Returns envelope sender address or <code>null</code> if the sender
	 * was null.
	 *
	 * @return envelope sender address (may be <code>null</code>)
	 */
	public
	String getFrom()
	{
		return from;
	}

	public
	void set8bitMIME(boolean enable)
	{
		checkStored();
		this.is8bitMIME = enable;
	}

	public
	boolean get8bitMIME()
	{
		return is8bitMIME;
	}

	public
	String getAuth()
	{
		return auth;
	}

	public
	void setDSNRet(String ret)
	{
		checkStored();

		if(ret != null)
		{
			ret = ret.toUpperCase();
		}

		this.dsnRet = ret;
	}

	public
	String getDSNRet()
	{
		return dsnRet;
	}

	public
	void setDSNEnvid(String envid)
	{
		checkStored();

		this.dsnEnvid = envid;
	}

	public
	String getDSNEnvid()
	{
		return dsnEnvid;
	}

	public
	boolean getDeliverBy()
	{
		return deliverBy;
	}

	public
	int getDeliverByTime()
	{
		return deliverByTime;
	}

	public
	char getDeliverByMode()
	{
		return deliverByMode;
	}

	public
	boolean getDeliverByTrace()
	{
		return deliverByTrace;
	}

	public
	void setDeliveryDelay(int delay)
	{
		checkStored();

		deliveryDelay = delay;
	}

	public
	long getCurrentDeliveryDelay(Recipient recipient)
	{
		Delivery dlvr = recipient.getRecentDelivery();
		// Measures from the message's creation time to the recipient's latest delivery: created at
		// 1000 ms with a delivery at 4000 ms gives 3000. It is -1 when the recipient has no
		// delivery yet.
		return dlvr == null ? -1 : dlvr.getTime() - time;
	}

	public
	Collection getRecipients()
	{
		if(recipients == null)
		{
			recipients = new HashSet();
		}

		// The read-only view wraps the live set, so later additions show through it; it is built
		// once and then reused.
		if(roRecipients == null)
		{
			roRecipients = Collections.unmodifiableCollection(recipients);
		}

		return roRecipients;
	}

	/**
	 * Returns the number of message's recipients.
	 */
	public
	int getRecipientsSize()
	{
		if(recipients == null)
		{
			recipients = new HashSet();
		}

		return recipients.size();
	}



	public
	void addRecipient(Recipient recipient, Collection expanded)
	{
		checkStored();

		if(recipient.getState() != Recipient.NEW)
		{
			throw new IllegalStateException("Invalid recipient state");
		}

		// Only NEW recipients are accepted. With no expansion the recipient itself is added. With
		// exactly one expanded address only that address is added and the original is not. With
		// more, the original gets a "2.1.5" delivery, becomes EXPANDED and is kept alongside the
		// expanded ones.
		if(expanded.size() == 0)
		{
			addRecipient(recipient);
		}
		else if(expanded.size() == 1)
		{
			addRecipients(expanded);
		}
		else
		{
			long time = System.currentTimeMillis();

			recipient.addDelivery(new Delivery(time, "2.1.5",
			 "Alias expanded to "+ expanded.size() +" addresses"),
			 Recipient.EXPANDED);

			addRecipient(recipient);

			// This stays null when the original had no NOTIFY, which clears NOTIFY on each
			// expanded recipient. Otherwise SUCCESS is dropped: "SUCCESS,FAILURE" becomes
			// "FAILURE", and "SUCCESS" alone becomes "NEVER".
			String expandedNotify = null;

			// expanded recipients keep only the DELAY and FAILURE notifications
			String notify = recipient.getNotify();
			if(notify != null)
			{
				boolean delay = notify.indexOf("DELAY") != -1;
				boolean failure = notify.indexOf("FAILURE") != -1;
				if(delay && failure)
				{
					expandedNotify = "DELAY,FAILURE";
				}
				else if(delay)
				{
					expandedNotify = "DELAY";
				}
				else if(failure)
				{
					expandedNotify = "FAILURE";
				}
				else
				{
					expandedNotify = "NEVER";
				}
			}

			Iterator it = expanded.iterator();
			while(it.hasNext())
			{
				((Recipient)it.next()).setNotify(expandedNotify);
			}

			// Recipient equality is by address, so an expanded address already in the set is not
			// added a second time.
			addRecipients(expanded);
		}
	}

	public
	boolean isFinished()
	{
		// A message with no recipients counts as finished.
		if(recipients == null)
		{
			recipients = new HashSet();
		}

		Iterator it = recipients.iterator();
		while(it.hasNext())
		{
			if(!((Recipient)it.next()).isFinished())
			{
				return false;
			}
		}

		return true;
	}


	public abstract
	void setContent(InputStream input)
	 throws IOException;


	public abstract
	long getMessageSize();


	public abstract
	InputStream getInputStream()
	 throws IOException;

	public abstract
	MimePart getMimePart()
	 throws MailException;


	public
	String toString()
	{
		return smtpId;
	}


	void
	storeRecipients()
	 throws MailException
	{
		// Subclasses receive the unmodifiable view, so they cannot change the set through it.
		storeRecipients(getRecipients());
	}


	protected abstract
	boolean isStored();


	protected abstract
	void store()
	 throws MailException;

	protected abstract
	void storeRecipients(Collection rcpts)
	 throws MailException;


	protected
	int getDeliveryDelay()
	{
		return deliveryDelay;
	}

	protected
	void setTime(long time)
	{
		this.time = time;
	}

	protected
	void setSMTPid(String smtpId)
	{
		this.smtpId = smtpId;
	}

	protected
	void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	protected
	void setClientDomain(String domain)
	{
		this.clientDomain = domain;
	}

	protected
	void setClientAddress(InetAddress address)
	{
		this.clientAddress = address;
	}

	protected
	void setServerAddress(InetAddress address)
	{
		this.serverAddress = address;
	}

	protected
	void setAuth(String auth)
	{
		this.auth = auth;
	}

	protected
	void setDeliverBy(boolean value)
	{
		checkStored();
		deliverBy = value;
	}

	protected
	void setDeliverByTime(int time)
	{
		checkStored();
		deliverByTime = time;
	}

	protected
	void setDeliverByMode(char mode)
	{
		checkStored();
		deliverByMode = mode;
	}

	protected
	void setDeliverByTrace(boolean set)
	{
		checkStored();
		deliverByTrace = set;
	}


	protected
	void addRecipient(Recipient rcpt)
	{
		if(recipients == null)
		{
			recipients = new HashSet();
		}

		recipients.add(rcpt);
	}

	protected
	void addRecipients(Collection rcpts)
	{
		if(recipients == null)
		{
			recipients = new HashSet();
		}

		recipients.addAll(rcpts);
	}


	private
	void checkStored()
	{
		if(isStored())
		{
			throw new IllegalStateException("Unable to modify an already stored message");
		}
	}


	private long time = System.currentTimeMillis();

	/**
	 * This initializer depends on time being declared first: smtpId joins the creation time and
	 * this object's hashCode as "time_hash". Declared in the other order, it would read time as 0.
	 */
	private String smtpId = time + "_" + hashCode();

	private String protocol;

	private String clientDomain;

	private InetAddress clientAddress;

	private InetAddress serverAddress;

	private String from;

	private boolean is8bitMIME;

	private String auth;

	private String dsnRet;

	private String dsnEnvid;

	private boolean deliverBy;

	private int deliverByTime;

	private char deliverByMode;

	private boolean deliverByTrace;

	private int deliveryDelay;


	/**
	 * After deserialization this is null, and the lazy checks recreate it as an empty set.
	 */
	private transient
	Collection recipients;

	private transient
	Collection roRecipients;
}
