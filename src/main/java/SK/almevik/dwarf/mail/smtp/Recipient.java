package SK.almevik.dwarf.mail.smtp;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.mime.Address;
import SK.almevik.dwarf.mail.mime.AddressException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Class representing SMTP recipient
 *
 */
public
class Recipient implements Cloneable, Serializable
{
	/**
	 * New recipient, not processed yet.
	 */
	public static final int NEW = 0;

	/**
	 * Recipient was an alias and was expanded
	 */
	public static final int EXPANDED = 1;

	/**
	 * Recipient was delivered
	 */
	public static final int DELIVERED = 2;

	/**
	 * Recipient was relayed
	 */
	public static final int RELAYED = 3;

	/**
	 * Recipient has temporary problems with delivery
	 */
	public static final int DEFERRED = 4;

	/**
	 * Recipient delivery failed
	 */
	public static final int FAILED = 5;

	/**
	 * Recipient was rejected
	 */
	public static final int REJECTED = 6;


	/**
	 * Fixed so that serialized recipients stay readable after changes to this class.
	 */
	private static final long serialVersionUID = 4238423047023854L;


	private String address;

	private String alias;

	private int state;

	private String notify;

	private String orcpt;

	private ArrayList deliveries;


	/**
	 * Cached from address by getUser and getHost. Transient, so after deserialization they start
	 * as null and are derived again on first use.
	 */
	private transient String user;

	private transient String host;


	/**
	 * Create new recipient with specified address.
	 *
	 * @param address the recipient address
	 */
	public
	Recipient(String address)
	 throws MailException, AddressException
	{
		setAddress(address);
	}

	/**
	 * Returns recipient's address.
	 *
	 * @return the address
	 */
	public
	String getAddress()
	{
		return address;
	}

	/**
	 * Returns recipient's alias (if any).
	 *
	 * @return the alias or <code>null</code> if the recipient is not an alias
	 */
	public
	String getAlias()
	{
		return alias;
	}

	/**
	 * Returns recipient's user part of the address.
	 *
	 * @return user part of the address
	 */
	public
	String getUser()
	{
		// Splits on the last '@', so "a@b@c" gives user "a@b". Without '@' the whole address is
		// the user.
		if(user == null)
		{
			int index = address.lastIndexOf('@');
			user = index == -1 ? address : address.substring(0, index);
		}
		return user;
	}

	/**
	 * Returns recipient's host (lowercase) part of the address. For
	 * local recipients null is returned.
	 *
	 * @return host part of the address
	 */
	public
	String getHost()
	{
		if(host == null)
		{
			int index = address.lastIndexOf('@');
			if(index != -1)
			{
				host = address.substring(index + 1).toLowerCase();
				if(host.charAt(0) == '[')
				{
					host = host.substring(1, host.length() - 1);
				}
			}
		}
		return host;
	}

	/**
	 * Returns recipient's state.
	 *
	 * @return recipient's state
	 */
	public
	int getState()
	{
		return state;
	}

	/**
	 * Sets recipient's DSN NOTIFY parameter.
	 *
	 * @param notify the NOTIFY parameter
	 */
	public
	void setNotify(String notify)
	{
		if(notify != null)
		{
			notify = notify.toUpperCase();
		}
		this.notify = notify;
	}

	/**
	 * Returns recipient's DSN NOTIFY parameter.
	 *
	 * @return the NOTIFY parameter or <code>null</code> if the parameter
	 * was not specified
	 */
	public
	String getNotify()
	{
		return notify;
	}

	/**
	 * Sets recipient's DSN ORCPT parameter.
	 *
	 * @param orcpt the ORCPT parameter
	 */
	public
	void setORcpt(String orcpt)
	{
		this.orcpt = orcpt;
	}

	/**
	 * Returns recipient's DSN ORCPT parameter.
	 *
	 * @return the ORCPT parameter or <code>null</code> if the parameter
	 * was not specified
	 */
	public
	String getORcpt()
	{
		return orcpt;
	}

	/**
	 * Returns recipient's most recent delivery or <code>null</code> if
	 * the recipient has not been processed yet.
	 *
	 * @return the most recent recipient's delivery or <code>null</code>
	 */
	public
	Delivery getRecentDelivery()
	{
		if(deliveries == null)
		{
			return null;
		}

		// The list is only created in addDelivery, which adds to it at once, so a non-null list is
		// never empty here.
		return (Delivery)deliveries.get(deliveries.size() - 1);
	}

	/**
	 * Returns the first recipient's delivery performed after the given time.
	 *
	 * @param time the time in milliseconds
	 * @return the first delivery after the given time or <code>null</code>
	 * if there is no such delivery
	 */
	public
	Delivery getDeliveryAfter(long time)
	{
		if(deliveries == null)
		{
			return null;
		}

		Delivery delivery = null;
		Delivery dlvr;

		Iterator it = deliveries.iterator();
		while(it.hasNext())
		{
			dlvr = (Delivery)it.next();
			// Strictly after: a delivery stamped exactly at time is skipped. The list is in
			// insertion order.
			if(dlvr.getTime() > time)
			{
				delivery = dlvr;
				break;
			}
		}

		return delivery;
	}

	/**
	 * Returns iterator over all recipient's deliveries.
	 *
	 * @return the iterator
	 */
	public
	Iterator getAllDeliveries()
	{
		if(deliveries == null)
		{
			return Collections.EMPTY_SET.iterator();
		}
		else
		{
			return deliveries.iterator();
		}
	}

	/**
	 * Changes recipient's state to one of the final states and adds new
	 * delivery record.
	 *
	 * @param state the new recipient's state
	 * @param status the new delivery status
	 * @param message the new delivery status message
	 * @exception IllegalStateException if the recipient is already in final
	 * state
	 * @exception IllegalArgumentException if the specified state is not valid
	 * or final
	 * @see #isFinished()
	 */
	public
	void finish(int state, String status, String message)
	 throws MailException
	{
		// NEW and DEFERRED are the only non-final states. DEFERRED is refused as a target here,
		// and values outside NEW to REJECTED fail in setState.
		if(isFinished())
		{
			throw new IllegalStateException("Recipient already finished");
		}
		else if(state == DEFERRED)
		{
			throw new IllegalArgumentException("Invalid state: " +
			 getStateString(state));
		}

		addDelivery(new Delivery(System.currentTimeMillis(), status, message),
		 state);
	}

	/**
	 * Returns true if the recipient is finished and processing of future
	 * deliveries for him has to be aborted.
	 *
	 * @return true the recipient is finished
	 * @see #finish(int, String, String)
	 */
	public
	boolean isFinished()
	{
		return (state != NEW && state != DEFERRED);
	}

	/**
	 * Returns true if the recipient was already processed by the given node.
	 *
	 * @param node the Node to be checked for
	 * @return true if the recipient was already processed by the given node
	 */
	public
	boolean isProcessedByNode(Node node)
	{
		if(deliveries == null)
		{
			return false;
		}

		String id = node.getId();

		Iterator it = getAllDeliveries();

		while(it.hasNext())
		{
			// Deliveries with no node id never match.
			if(id.equals(((Delivery)it.next()).getNodeId()))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns string representation of recipient's state.
	 *
	 * @return recipient's state
	 * @see #getState()
	 */
	public
	String getStateString()
	{
		return getStateString(state);
	}

	/**
	 * Creates an alias for this recipient with specified address
	 * (if the address doesn't contain the host part, <code>defaultHost</code>
	 * is added automatically).
	 *
	 * @param address the address of the alias
	 * @param defaultHost the default host for the given the address
	 * @exception AddressException if the alias is an invalid address
	 */
	public
	Recipient alias(String address, String defaultHost)
	 throws MailException, AddressException
	{
		int index = address.indexOf('@');

		if(index == -1)
		{
			address = address + '@' + defaultHost;
		}

		// The clone copies the cached user and host. setAddress below clears them so they are
		// derived again from the new address.
		Recipient r = (Recipient)clone();

		if(orcpt == null)
		{
			r.setORcpt("rfc822;" + SMTPUtils.xtextEncode(this.address));
		}

		r.setAddress(address);
		r.setAlias(this.address);

		return r;
	}

	/**
	 * Indicates whether some other object is "equal to" this one. Two
	 * recipients are considered to be equal if they have identical address.
	 *
	 * @return <code>true</code> if this recipient is the same as the obj
	 * argument; <code>false</code> otherwise.
	 */
	public
	boolean equals(Object obj)
	{
		if(obj == this)
		{
			return true;
		}
		else
		{
			// Only the address takes part, matching hashCode. State, alias and deliveries are
			// ignored, so a HashSet holds one recipient per address.
			return (getClass().isInstance(obj) &&
			 address.equals(((Recipient)obj).address));
		}
	}

	/**
	 * Returns a hash code for this object. The hash code for a Recipient
	 * object is computed as the hash code of the address.
	 *
	 * @return a hash code value for this object
	 */
	public
	int hashCode()
	{
		return address.hashCode();
	}

	/**
	 * Returns a string representation of this object. In general, the
	 * toString method returns a string that "textually represents" this
	 * object. In current implementation the address is returned.
	 *
	 * @return a string representation of this object.
	 */
	public
	String toString()
	{
		return address;
	}


	protected
	void setAlias(String alias)
	{
		this.alias = alias;
	}

	protected
	void setState(int state)
	{
		// Accepts only the constants NEW (0) to REJECTED (6).
		if(state < NEW || state > REJECTED)
		{
			throw new IllegalArgumentException("Invalid state: " + state);
		}
		this.state = state;
	}

	protected
	void setAddress(String address)
	 throws MailException, AddressException
	{
		// An address without '@' is refused, so the '@' branch of getUser and getHost applies to
		// every address set here.
		if(address.indexOf('@') == -1)
		{
			throw new AddressException("Missing hostname in address: " +
			 address);
		}

		// we have to parse address to keep destination address consistence
		this.address = new Address(address).getAddress();
		// Reset so getUser and getHost recompute from the new address.
		this.user = null;
		this.host = null;
	}

	protected
	void addDelivery(Delivery delivery, int state)
	{
		if(deliveries == null)
		{
			deliveries = new ArrayList();
		}

		// The delivery is appended before the state changes. getRecentDelivery relies on the last
		// element being the newest.
		deliveries.add(delivery);
		setState(state);
	}


	protected
	Object clone()
	{
		try
		{
			Recipient r = (Recipient)super.clone();

			if(deliveries != null)
			{
				// Shallow copy of the list: deliveries added to the clone don't show in the
				// original, but the Delivery objects are shared.
				r.deliveries = (ArrayList)deliveries.clone();
			}

			return r;
		}
		catch(CloneNotSupportedException e)
		{
			// Not reached, as this class implements Cloneable.
			return null;
		}
	}


	private static
	String getStateString(int state)
	{
		switch(state)
		{
			case NEW: return "NEW";
			case EXPANDED: return "EXPANDED";
			case DELIVERED: return "DELIVERED";
			case RELAYED: return "RELAYED";
			case DEFERRED: return "DEFERRED";
			case FAILED: return "FAILED";
			case REJECTED: return "REJECTED";
		}
		throw new IllegalArgumentException("Invalid state: " + state);
	}
}
