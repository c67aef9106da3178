package SK.almevik.dwarf.mail.smtp;

import SK.almevik.dwarf.mail.MailConstants;

import java.text.DateFormat;

import javax.mail.internet.MailDateFormat;

/**
 * Class with SMTP specific constants
 *
 */
public
class SMTPConstants extends MailConstants
{
	/**
	 * Logger name for tracing Server/Client protocol traffic.
	 */
	public static final String SMTP_TRACE = "smtp.protocol";

	/**
	 * The name of local postmaster.
	 */
	public static final String POSTMASTER = "postmaster";

	/**
	 * The DateFormat used to format dates in SMTP. Note that this is not
	 * string format, i.e. {@link java.text.DateFormat#format(java.util.Date)
	 * DateFormat.format()} should be used to format date to string. Current
	 * format doesn't behave well with respect to thread safety, so if you
	 * decide to use this constant in your programs, always use
	 * <code>synchronized</code> block to access this format object.
	 */
	public static final
	DateFormat SMTP_DATE_FORMAT = new MailDateFormat();

	/**
	 * Default interval in seconds for queue processing.
	 */
	public static final int SMTP_DEFAULT_QUEUE_INTERVAL = 900;

	/**
	 * Default queue date format, see {@link java.text.SimpleDateFormat
	 * SimpleDateFormat} for pattern syntax.
	 */
	public static final
	String SMTP_DEFAULT_QUEUE_DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";

	/**
	 * The maximum localname allowed.
	 */
	public static final int SMTP_MAX_USER_NAME_LENGTH = 64;

	/**
	 * The maximum domain name allowed.
	 */
	public static final int SMTP_MAX_DOMAIN_NAME_LENGTH = 256;


	/**
	 * The maximum path length.
	 */
	public static final int SMTP_MAX_FORWARD_PATH_LENGTH = 256;

	/**
	 * The maximum SMTP command length.
	 */
	public static final int SMTP_MAX_COMMAND_LINE_LENGTH = 1024;

	/**
	 * The maximum reply line length.
	 */
	public static final int SMTP_MAX_REPLY_LINE_LENGTH = 512;


	/**
	 * The minimum recipients number.
	 */
	public static final int SMTP_MIN_RECIPIENTS_NUMBER = 100;

	/**
	 * The minimum message size.
	 */
	public static final int SMTP_MIN_MESSAGE_SIZE = 65536;

	/**
	 * The default autoreply delay in milliseconds (24 hours)
	 */
	public static final int SMTP_DEFAULT_AUTOREPLY_DELAY = 86400000;
}
