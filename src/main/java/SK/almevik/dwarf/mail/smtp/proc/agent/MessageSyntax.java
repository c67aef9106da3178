package SK.almevik.dwarf.mail.smtp.proc.agent;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.mime.Address;
import SK.almevik.dwarf.mail.mime.AddressException;
import SK.almevik.dwarf.mail.mime.MimeException;
import SK.almevik.dwarf.mail.mime.MimePart;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentMessage;

import java.io.IOException;
import java.util.Collection;

/**
 * Syntax checker of SMTP messages. This class checks the presence
 * of required message headers and the MIME structure of the message
 * body. Additionally the format of mail addresses in the message
 * headers can be checked, as well as the number of message hops.
 */
public class MessageSyntax extends MessageCheck {
    
    /**
     * Whether to examine message headers or not
     */
    private boolean checkHeaders = true;
    
    /**
     * Whether to examine syntax of message addresses or not
     */
    private boolean checkAddresses = true;
    
    /**
     * Whether to examine message body or not
     */
    private boolean checkBody = false;
    
    /**
     * Maximal number of message hops
     */
    private int maxMessageHops;
    
    private String user;
    
    private String folder;
    
    /**
     * Constructor.
     *
     * @param name Name of mail agent
     */
    public MessageSyntax(String name) {
	super(name);
    }

    /**
     * Specifies whether message headers are to be
     * checked or not. Headers are checked for the presence
     * of required headers <tt>Date</tt> and <tt>From</tt>.
     * Default is <tt>true</tt>.
     *
     * @param enable Whether message headers shall be checked
     *               or not
     */
    public void setCheckHeaders(boolean enable) {
	this.checkHeaders = enable;
    }
    
    /**
     * Specifies whether message headers containing mail
     * addresses shall be scanned for syntactically correct
     * format or not. If the addresses in non-empty <tt>From</tt>,
     * <tt>Sender</tt>, <tt>Reply-To</tt>, <tt>To</tt>, <tt>Cc</tt>
     * or <tt>Bcc</tt> headers are invalid, the message does
     * not pass this check. Default is <tt>true</tt>.
     *
     * @param enable Whether message addresses shall be checked
     *               for correct format or not
     */
    public void setCheckAddresses(boolean enable) {
        this.checkAddresses = enable;
    }
    
    /**
     * Specifies whether message body shall be
     * checked for syntax. Default is <tt>false</tt>.
     *
     * @param enable Whether message body shall be
     *               checked for syntax or not
     */
    public void setCheckBody(boolean enable) {
        this.checkBody = enable;
    }
    
    /** 
     * Sets maximal number of message hops. Value
     * of <tt>0</tt> means that the number of message hops won't
     * be checked. Default is <tt>0</tt>.
     *
     * @param maxMessageHops The number of maximal message hops
     */
    public void setMaxMessageHops(int maxMessageHops) {
        this.maxMessageHops = maxMessageHops;
    }

    /**
     * Checks syntax of message header and/or message body.
     *
     * @param message The message to be checked
     * @param recipients Optional attachment collection of
     *                   message recipients
     *
     * @throws IOException An I/O error occured while processing
     *                        the message
     * @throws MailException A mail error occured while processing
     *                          the message
     */
    protected void preprocess(MailAgentMessage message,
			      Collection recipients)
	throws IOException, MailException {
	
	// The part is fetched at most once. The header block stores it here, and the body check reuses
	// it, fetching it only when both header checks were off.
	MimePart mimePart = null;
	
	// Check for header syntax
        if (checkHeaders || checkAddresses) {
	    try {
	        // Any MimeException from here on is reported as a malformed header, including one from
	        // the Received lookup for the hop check.
	        mimePart = message.getMimePart();
		if (checkHeaders) {
		    // Check basic headers
		    String header = mimePart.getHeader("Date", null);
		    // Missing Date and missing From are tested separately and fail with the same status
		    // code.
		    if (header == null) {
			fail(message, recipients, "5.7.7",
			     "Malformed header (missing Date)");
		    }
		    header = mimePart.getHeader("From", null);
		    if (header == null) {
			fail(message, recipients, "5.7.7",
			     "Malformed header (missing From)");
		    }
		}
		if (checkAddresses) {
		    // Check for syntax of addresses
		    String name = null;
		    // name is set before each header is read so the catch can report which header failed
		    // to parse. Keep each assignment ahead of its lookup. Absent headers are skipped, and
		    // only present ones must parse.
		    try {
		        name = "From";
			String header = mimePart.getHeader("From", null);
			if (header != null) {
			    Address.parse(header);
			}
			name = "Sender";
			header = mimePart.getHeader("Sender", null);
			if (header != null) {
			    Address.parse(header);
			}
			name = "Reply-To";
			header = mimePart.getHeader("Reply-To", ",");
			if (header != null) {
			    Address.parse(header);
			}
			name = "To";
			header = mimePart.getHeader("To", ",");
			if (header != null) {
			    Address.parse(header);
			}
			name = "Cc";
			header = mimePart.getHeader("Cc", ",");
			if (header != null) {
			    Address.parse(header);
			}
			name = "Bcc";
			header = mimePart.getHeader("Bcc", ",");
			if (header != null) {
			    Address.parse(header);
			}
		    } catch (AddressException ae) {
			fail(message, recipients, "5.7.7",
			     "Malformed header (invalid " + name +
                             " address)");
		    }
		}
		// The hop limit sits inside the header block, so it is enforced only when header or
		// address checking is on. Each Received header counts as one hop. With a limit of 30, 31
		// headers fail and 30 pass, and a message with no Received header never fails.
		if (maxMessageHops > 0) {
		    // Check for the number of hops
		    String[] received = mimePart.getHeader("Received");
		    if (received != null && received.length > maxMessageHops) {
			fail(message, recipients, "5.4.6",
			     "Number of message hops reached fixed limit");
		    }
		}
	    } catch (MimeException me) {
		fail(message, recipients, "5.7.7",
		     "Malformed header (MIME violation)", me);
	    }
	}
	
	// Check for body syntax
        if (checkBody && message.getMessageSize() < 1024000L) {
	    // A message of size 1024000 or more skips the body check, even with checkBody enabled.
	    try {
	        if (mimePart == null) {
		    mimePart = message.getMimePart();
		}
		checkMimePart(message, recipients, mimePart);
	    } catch (MimeException me) {
		fail(message, recipients, "5.7.7",
		     "Malformed body (MIME violation)", me);
	    }
	}
    }

    /**
     * Recursively walks the MIME part and all its sub-parts.
     *
     * @param message The message to be checked
     * @param recipients Optional attachment collection of
     *                   message recipients
     * @param mimePart The MimePart to be checked
     *
     * @throws IOException An I/O error occured while processing
     *                     the message
     * @throws MailException A mail error occured while processing
     *                       the message
     */
    protected void checkMimePart(MailAgentMessage message,
				 Collection recipients,
				 MimePart mimePart)
	throws IOException, MailException {
	// Sub-parts are visited depth first, and a part with no sub-parts ends the recursion. A
	// MimeException raised while fetching a sub-part reaches preprocess and is reported as a
	// malformed body.
	int mimePartCount = mimePart.getMimePartCount();
	for (int i = 0; i < mimePartCount; i++) {
	    // Check all sub-parts
	    checkMimePart(message, recipients, mimePart.getMimePart(i));
	}
    }
    
}
