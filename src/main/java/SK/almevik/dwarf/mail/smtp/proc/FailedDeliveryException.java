package SK.almevik.dwarf.mail.smtp.proc;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.smtp.Recipient;

/**
 * Exception thrown when delivery of the message failed.
 */
public class FailedDeliveryException extends MailException {

	private int type;
	private String code;
	private String status;

public FailedDeliveryException(int type, String code, String status) {
	this(type, code, status, null);
}

public FailedDeliveryException(int type, String code, String status, Throwable cause) {
	// The super call must come first, so the checks below run after the superclass is already
	// built with status.
	super(status, cause);

	// Only FAILED and REJECTED are accepted; code and status must also be non-null.
	if (type != Recipient.FAILED && type != Recipient.REJECTED) {
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	this.type = type;

	if (code == null) {
		throw new NullPointerException("Null code");
	}
	this.code = code;

	if (status == null) {
		throw new NullPointerException("Null status");
	}
	this.status = status;
}

public int getType() {
	return this.type;
}

public String getCode() {
	return this.code;
}

public String getStatus() {
	return this.status;
}
}
