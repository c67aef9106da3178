package SK.almevik.dwarf.mail.mime;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.smtp.SMTPUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Special MIME builder for MIME messages.
 *
 */
public final class MimeMessageBuilder extends MimePartBuilder {
    
    /**
     * Constructs a MIME-message builder. Sets the date, the Message-ID and the version.
     * Hostname will be determined using {@link InetAddress}.
     *
     * @throws IOException if an error occurrs while getting the hostname
     * @throws MailException if some part fails
     */
    public MimeMessageBuilder() throws IOException, MailException {
        // Defaults are 8-bit content off and utf-8 for header values.
        this(false, DEFAULT_CHARSET);
    }
    
    /**
     * Constructs a MIME-message builder. Sets the date, the Message-ID and the version.
     * Hostname will be determined using {@link InetAddress}.
     *
     * @param  allow8bit if <code>true</code> then 8-bit encoding is used for the content
     * @throws IOException if an error occurrs while getting the hostname
     * @throws MailException if some part fails
     */
    public MimeMessageBuilder(boolean allow8bit) throws IOException, MailException {
        this(allow8bit, DEFAULT_CHARSET);
    }
    
    /**
     * Constructs a MIME-message builder. Sets the date, the Message-ID and the version.
     * Hostname will be determined using {@link InetAddress}.
     *
     * @param  charset the character set used when encoding header values
     * @throws IOException if an error occurrs while getting the hostname
     * @throws MailException if some part fails
     */
    public MimeMessageBuilder(String charset) throws IOException, MailException {
        this(false, charset);
    }
    
    /**
     * Constructs a MIME-message builder. Sets the date, the Message-ID and the version.
     * Hostname will be determined using {@link InetAddress}.
     *
     * @param  allow8bit if <code>true</code> then 8-bit encoding is used for the content
     * @param  charset the character set used when encoding header values
     * @throws IOException if an error occurrs while getting the hostname
     * @throws MailException if some part fails
     */
    public MimeMessageBuilder(boolean allow8bit, String charset) throws IOException, MailException {
        // The Date header is fixed at construction time, not when the message is written out.
        super(allow8bit, charset);
        setDate(new Date());
        // Looking up the local host name can fail with an UnknownHostException, which is an
        // IOException and aborts construction.
        setMessageId(InetAddress.getLocalHost().getHostName());
        // Date, Message-Id and MIME-Version are therefore present on every new builder before any
        // setter is called.
        setHeader("MIME-Version", "1.0");
    }
    
    /**
     * Sets the carbon-copy address (addresses) of the message.
     *
     * @param  addresses list of comma-delimited addresses
     * @throws MailException if some address is invalid
     */
    public void setCc(String addresses) throws MailException {
        setAddressHeader("Cc", addresses);
    }
    
    /**
     * Sets the carbon-copy address (addresses) of the message.
     *
     * @param  addresses list of addresses
     * @throws MailException if some address is invalid
     */
    public void setCc(String[] addresses) throws MailException {
        setAddresses("Cc", addresses);
    }
    
    /**
     * Sets the date of the message.
     *
     * @param  date Date for the message creation
     * @throws MailException if the date string is invalid
     */
    public void setDate(Date date) throws MailException {
        setHeader("Date", SMTPUtils.formatSMTPDate(date));
    }
    
    /**
     * Sets the from address of the message. This is suppose to be
     * the person who has written the message and not the person who is sending
     * the message. The {@link #setSender(String)} has to be used for that.
     *
     * @param  address the from address
     * @throws MailException if the address is invalid
     */
    public void setFrom(String address) throws MailException {
        setAddressHeader("From", address);
    }
    
    /**
     * Sets the Message-ID header from the hostname. As a local-part of the
     * part before @ the system time and Object's hashcode will be used.
     *
     * @param  hostname the part after @ in the Message-ID
     * @return the Message-ID that was set
     * @throws MailException if the address is invalid
     */
    public String setMessageId(String hostname) throws MailException {
        // The id has the form "<millis_hash@hostname>". The millis part is the current time in
        // milliseconds, and the hash part is the hash code of a new Object. Two ids made in the
        // same millisecond differ only through that hash code.
        String id = "<" + System.currentTimeMillis() + "_" + new Object().hashCode()
                + "@" + hostname + ">";
        // The id is also returned, so callers can record the value that was set.
        setHeader("Message-Id", id);
        return id;
    }
    
    /**
     * Sets the reply-to address (addresses) of the message.
     *
     * @param  addresses list of comma-delimited addresses
     * @throws MailException if some address is invalid
     */
    public void setReplyTo(String addresses) throws MailException {
        setAddressHeader("Reply-To", addresses);
    }
    
    /**
     * Sets the reply-to address (addresses) of the message.
     *
     * @param  addresses list of addresses
     * @throws MailException if some address is invalid
     */
    public void setReplyTo(String[] addresses) throws MailException {
        setAddresses("Reply-To", addresses);
    }
    
    /**
     * Sets the sender address of the message. This is suppose to be
     * the person who is sending the message and not the person, who
     * has written the message. The {@link #setFrom(String)} has to be
     * used for that.
     *
     * @param  address the from address
     * @throws MailException if the address is invalid
     */
    public void setSender(String address) throws MailException {
        setAddressHeader("Sender", address);
    }
    
    /**
     * Sets the subject of the message.
     *
     * @param  subject the subject split into lines
     * @throws MailException if some data are invalid
     */
    public void setSubject(String subject) throws MailException {
        setHeader("Subject", subject);
    }
    
    /**
     * Sets the to address (addresses) of the message.
     *
     * @param  addresses list of comma-delimited addresses
     * @throws MailException if some address is invalid
     */
    public void setTo(String addresses) throws MailException {
        setAddressHeader("To", addresses);
    }
    
    /**
     * Sets the to address (addresses) of the message.
     *
     * @param  addresses list of addresses
     * @throws MailException if some address is invalid
     */
    public void setTo(String[] addresses) throws MailException {
        setAddresses("To", addresses);
    }
    
    /**
     * Returns the collection of recipients.
     *
     * @return collection of recipients
     * @throws MailException if the recipients could not be determined
     */
    public Collection getRecipients() throws MailException {
        // Only the To and Cc headers are read. From, Sender and Reply-To do not count as
        // recipients.
        StringBuffer sb = new StringBuffer();
        String to = getHeader("To", null);
        if (to != null) {
            sb.append(to);
        }
        String cc = getHeader("Cc", null);
        if (cc != null) {
            if (sb.length() > 0) {
                // The comma keeps the last To address and the first Cc address apart when the two
                // headers are joined.
                sb.append(',');
            }
            sb.append(cc);
        }
        Address[] addrs = Address.parse(sb.toString());
        // The set holds bare addresses without personal names, so an address that appears in both
        // To and Cc is counted once.
        Set recipients = new HashSet(addrs.length);
        for (int i = 0, n = addrs.length; i < n; i++) {
            recipients.add(addrs[i].getAddress());
        }
        return recipients;
    }
    
    /**
     * Sets address header.
     *
     * @param  name header name
     * @param  addresses list of addresses
     * @throws MailException if the address is invalid
     */
    private void setAddresses(String name, String[] addresses) throws MailException {
        // The first element starts the buffer and the rest follow, each after a comma. For
        // example, {"a", "b", "c"} becomes "a,b,c", and an empty array an empty header.
        StringBuffer sb = new StringBuffer(addresses.length > 0 ? addresses[0] : "");
        for (int i = 1, n = addresses.length; i < n; i++) {
            sb.append(',').append(addresses[i]);
        }
        setAddressHeader(name, sb.toString());
    }
    
}
