/*
 * Abstract base for agents, which are thread servers holding MailFilter child services.
 * init(Server) accepts only subclasses marked Preprocessing or Postprocessing, and it adds a
 * default AllRecipients filter when none is configured. init(MailAgentContext) then stores the
 * context and passes it to each filter, and destroy releases the filters. Subclasses override
 * preprocess or postprocess. filter decides which recipients those methods receive.
 */
package SK.almevik.dwarf.mail.smtp.proc;

import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.smtp.proc.filter.AllRecipients;
import SK.almevik.dwarf.thread.ThreadServer;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Base class for mail agents processing messages.
 */
public abstract class MailAgent extends ThreadServer {

	/**
	 * When true, MailAgentServer wraps any failure of this agent in a MailAgentException and
	 * aborts, instead of logging it.
	 */
	protected boolean required;
	protected MailAgentContext context;


public MailAgent(String name) {
	super(name);
}

public boolean isRequired() {
	return this.required;
}

public void setRequired(boolean enable) {
	this.required = enable;
}

public void init(Server parent) throws ServiceException {

	// Anything marked as neither kind fails here, before super.init runs.
	if (this instanceof Preprocessing || this instanceof Postprocessing) {

		// if no filter is specified in the configuration
		// all recipients are processed
		if (getServices(MailFilter.class).isEmpty()) {
			// Added before super.init, so the default filter sits in the service list that
			// init(MailAgentContext) and filter later walk.
			addService(new AllRecipients("$AllRecipients"));
		}

	} else throw new ServiceException("Illegal MailAgent implementation");

	super.init(parent);
}

// intended only for MailAgentServer
protected void init(MailAgentContext context) throws MailException {

	this.context = context;

	List services = getServices(MailFilter.class);
	for (int i = 0, n = services.size(); i < n; i++) {
		((MailFilter) services.get(i)).init(context);
	}
}

// intended only for MailAgentServer
protected void destroy() throws MailException {

	List services = getServices(MailFilter.class);
	for (int i = 0, n = services.size(); i < n; i++) {
		((MailFilter) services.get(i)).destroy();
	}
}

// implemented by Preprocessing subclasses
protected void preprocess(MailAgentMessage message, Collection rcpts) throws IOException, MailException {
	// MailAgentServer calls this only on agents that implement Preprocessing, and postprocess only
	// on Postprocessing ones.
	throw new UnsupportedOperationException("Method not implemented");
}

// implemented by Postprocessing subclasses
protected void postprocess(MailAgentMessage message, Collection rcpts) throws IOException, MailException {
	throw new UnsupportedOperationException("Method not implemented");
}

/**
 * Filters chain in service order, each seeing the previous result: rcpts {a,b,c} narrowed to {a,b}
 * by the first filter reaches the second as {a,b}. Child services that are not filters are
 * skipped.
 */
protected Collection filter(MailAgentMessage message, Collection rcpts) throws MailException {

	List services = getServices();
	for (int i = 0, n = services.size(); i < n; i++) {

		Service service = (Service) services.get(i);

		if (service instanceof MailFilter) {

			rcpts = ((MailFilter) service).filter(message, rcpts);
		}
	}
	return rcpts;
}

/**
 * context is set only by init(MailAgentContext), so that call must come first.
 */
protected void storeMessage(String user, String folder, MailAgentMessage message) throws IOException, MailException {
	this.context.storeMessage(user, folder, message.getFrom(), message.getInputStream());
}
}
