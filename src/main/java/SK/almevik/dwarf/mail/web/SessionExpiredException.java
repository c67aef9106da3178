/*
 * A MailException thrown when webmail session state is missing.
 */
package SK.almevik.dwarf.mail.web;

import SK.almevik.dwarf.mail.MailException;

public class SessionExpiredException  extends MailException {
	public SessionExpiredException(String msg) {
		super(msg);
	}
}
