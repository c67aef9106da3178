package SK.almevik.dwarf.mail.smtp.proc;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.mime.MimePart;
import SK.almevik.dwarf.mail.smtp.Recipient;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * Read-only view of one message handed to filters and agents. Absent AUTH, RET and ENVID
 * parameters come back as null. Missing DELIVERBY values fall back to Integer.MIN_VALUE, 0 or
 * false. getFrom returns the address without angle brackets. getInputStream returns a new
 * stream on each call, with a Received header on top.
 */
public interface MailAgentMessage {

/**
 * Returns message time.
 */
public long getTime();

/**
 * Returns message date.
 */
public String getDate();


/**
 * Returns SMTP id.
 */
public String getSMTPid();

/**
 * Returns protocol used.
 */
public String getProtocol();

/**
 * Returns client domain.
 */
public String getClientDomain();

/**
 * Returns client address.
 */
public InetAddress getClientAddress();

/**
 * Returns server address.
 */
public InetAddress getServerAddress();


/**
 * Returns sender.
 *
 * @return sender address without angle brackets, empty for the null sender
 */
public String getFrom();

/**
 * Checks if 8BITMIME extension has been requested.
 */
public boolean get8bitMIME();

/**
 * Returns SMTP AUTH parameter.
 *
 * @return SMTP AUTH paramter, or <code>null</code> if there is none
 */
public String getAuth();

/**
 * Returns DSN RET parameter.
 *
 * @return DSN RET parameter or <code>null</code> if there is none
 */
public String getDSNRet();

/**
 * Returns DSN ENVID parameter.
 *
 * @return DSN ENVID parameter or <code>null</code> if there is none
 */
public String getDSNEnvid();

/**
 * Returns information if DELIVERBY parameter has been specified.
 * Note that when deliverBy option has been used a
 * <em>Delivery-Date: date</em> header is added to provide
 * additional information for the client.
 *
 * @return true, if predefined parameters were specified
 */
public boolean getDeliverBy();

/**
 * Returns DELIVERBY parameter.
 *
 * @return DELIVERBY parameter, <code>Integer.MIN_VALUE</code>
 * if the value could not be obtained
 */
public int getDeliverByTime();

/**
 * Returns DELIVERBY MODE parameter.
 *
 * @return DELIVERBY MODE parameter, 0 if the value could not be obtained
 */
public char getDeliverByMode();

/**
 * Returns DELIVERBY TRACE parameter.
 *
 * @return DELIVERBY TRACE parameter, false if the value could not be obtained
 */
public boolean getDeliverByTrace();

/**
 * Returns the delivery time taken so far for a particular recipient in a non-linear scale.
 * The closest time is giving the higher number in range 0 - 4.
 * @param rcpt recipient which should be checked
 * @return the delivery time factor.
 */
public long getCurrentDeliveryDelay(Recipient rcpt);

/**
 * Returns the message size.
 * @return message size
 */
public long getMessageSize();

/**
 * Returns new message input stream.
 * <em>Received</em> header is placed on top of the message data stream.
 * @return new message input stream
 * @throws IOException if IO error occured
 */
public InputStream getInputStream() throws IOException;

/**
 * Returns new MimePart.
 * @return new MimePart
 * @throws MailException if IO error occured
 */
public MimePart getMimePart() throws MailException;
}
