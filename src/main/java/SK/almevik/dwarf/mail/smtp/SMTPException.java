/*
 * Carries an SMTP failure as a numeric reply code, an optional enhanced status code and reply
 * text. It is built either by parsing one reply line or from the parts given separately, together
 * with the message they concern. getMessage joins the parts back into one reply-style line.
 */
package SK.almevik.dwarf.mail.smtp;

import java.io.IOException;

class SMTPException extends IOException
{
	private int statusCode;
	private String enhancedStatusCode;
	private String message;
	private SMTPMessage msg;


	public
	SMTPException(String message)
	{
		// Splits a reply line: "550 5.1.1 User unknown" gives status 550, enhanced code "5.1.1"
		// and message "User unknown". An enhanced code is class.subject.detail: one digit, then one
		// to three digits, then one to three digits (RFC 3463), such as "5.7.26".
		if(message.length() > 4 && Character.isDigit(message.charAt(0)) &&
			message.charAt(3) == ' ')
		{
			statusCode = Integer.parseInt(message.substring(0, 3));
			message = message.substring(4);
			int end = message.indexOf(' ');
			if(end > 0 && message.substring(0, end).matches("\\d\\.\\d{1,3}\\.\\d{1,3}"))
			{
				enhancedStatusCode = message.substring(0, end);
				message = message.substring(end + 1);
			}
		}
		this.message = message;
	}

	public
	SMTPException(String message, SMTPMessage msg, int statusCode,
		String enhancedStatusCode)
	{
		this.message = message;
		// Both codes must be given or neither: 550 with a null enhanced code throws, and so does 0
		// with "5.1.1"; msg may be null.
		if(statusCode > 0 && enhancedStatusCode == null ||
			statusCode == 0 && enhancedStatusCode != null)
		{
			throw new IllegalArgumentException("Both status code and enhanced "+
				"status code must be provided");
		}
		this.msg = msg;
		this.statusCode = statusCode;
		this.enhancedStatusCode = enhancedStatusCode;
	}


	public
	SMTPMessage getSMTPMessage()
	{
		return msg;
	}


	public
	int getStatusCode()
	{
		return statusCode;
	}

	public
	String getEnhancedStatusCode()
	{
		return enhancedStatusCode;
	}

	public
	String getMessage()
	{
		// The text is kept in its own field and not passed to IOException, so it is rebuilt here:
		// 550, "5.1.1" and "User unknown" give "550 5.1.1 User unknown". A zero code or a null
		// part is left out along with its separating space.
		StringBuffer sb = new StringBuffer();
		if(statusCode > 0)
		{
			sb.append(statusCode);
		}
		if(enhancedStatusCode != null)
		{
			if(sb.length() > 0)
			{
				sb.append(' ');
			}
			sb.append(enhancedStatusCode);
		}
		if(message != null)
		{
			if(sb.length() > 0)
			{
				sb.append(' ');
			}
			sb.append(message);
		}
		return sb.toString();
	}
}
