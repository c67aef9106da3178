package SK.almevik.dwarf.mail.smtp.proc;

import SK.almevik.dwarf.GenericService;
import SK.almevik.dwarf.mail.MailException;

import java.util.Collection;

/**
 * The role of MailFilter is not to process the message but to make
 * the decision for which recipients should the message be processed.
 *
 * <p>Every condition should contain AND section, OR section and NOT section.
 * They can also contain numerical values. @ symbol in front
 * of the sections should denote if it is true or false:
 * <blockquote><pre>
 * AND(x, y, @z) [condition]
 *
 * AND(...) TRUE AND all of z filters returned TRUE
 * @AND(...) TRUE AND all of z filters returned FALSE
 * </pre></blockquote>
 */
public abstract class MailFilter extends GenericService {

	/**
	 * Stored as given. Any interpretation of it is left to subclasses.
	 */
	protected String condition;
	protected MailAgentContext context;


public MailFilter(String name) {
	super(name);
}

public void setCondition(String condition) {
	this.condition = condition;
}

/**
 * Called from MailAgent.init(MailAgentContext); context stays null until then.
 */
protected void init(MailAgentContext context) throws MailException {
	this.context = context;
}

/**
 * Subclasses that hold resources override this. MailAgent.destroy calls it during teardown.
 */
protected void destroy() throws MailException {
	// nothing to release by default
}

/*
 * Filters all recipients for which this condition applies.
 * Decides if the recipient is affected by this agent.
 * @param msg
 * @param rcpts
 * @return collection of filtered recipients for which the filter condition is valid
 */
protected abstract Collection filter(MailAgentMessage msg, Collection rcpts) throws MailException;
}
