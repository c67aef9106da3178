/*
 * Carries a failed agent's name as message and its error as cause.
 */
package SK.almevik.dwarf.mail.smtp.proc;

import SK.almevik.dwarf.mail.MailException;

class MailAgentException extends MailException {

public MailAgentException(MailAgent agent, Throwable cause) {
	super(agent.getName(), cause);
}
}
