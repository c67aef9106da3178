/*
 * An agent that is both Preprocessing and Postprocessing and drives its child agents.
 * init(context) sets up its own filters first, then each child agent. destroy releases the
 * children before its own filters. preprocess and postprocess walk the children in service order
 * and invoke each matching agent only for the recipients its own filters keep.
 */
package SK.almevik.dwarf.mail.smtp.proc;

import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.log.Log;
import SK.almevik.dwarf.mail.MailException;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Controls MailAgent instances.
 */
public class MailAgentServer extends MailAgent implements Preprocessing, Postprocessing {

public MailAgentServer(String name) {
	super(name);
}

public void init(MailAgentContext context) throws MailException {

	super.init(context);

	List services = getServices(MailAgent.class);
	for (int i = 0, n = services.size(); i < n; i++) {
		((MailAgent) services.get(i)).init(context);
	}
}

/**
 * Children are destroyed before this server's own filters, the reverse of init.
 */
public void destroy() throws MailException {

	List services = getServices(MailAgent.class);
	for (int i = 0, n = services.size(); i < n; i++) {
		((MailAgent) services.get(i)).destroy();
	}

	super.destroy();
}

public void preprocess(MailAgentMessage msg, Collection rcpts) throws IOException, MailException {

	List services = getServices();
	for (int i = 0, n = services.size(); i < n; i++) {

		Service service = (Service) services.get(i);

		if (service instanceof MailAgent && service instanceof Preprocessing) {

			MailAgent agent = (MailAgent) service;

			// Each agent filters the full rcpts given to this method, not what earlier agents
			// received, and this server's own filters are not applied here.
			Collection filtered = agent.filter(msg, rcpts);

			// An agent whose filters keep no recipient is skipped entirely.
			if (!filtered.isEmpty()) {

				try {
					if (Log.getTrace("smtp")) {
						log(LOG_DEBUG, agent.getName() + ": preprocessing " + msg + " for " + filtered);
					}
					agent.preprocess(msg, filtered);

				} catch (MailAgentException mae) {

					// Rethrown unwrapped so a nested required agent's failure keeps its own name
					// instead of this agent's.
					throw mae;

				} catch (Exception e) {

					// A required agent's failure stops the remaining agents; an optional one is
					// logged and the loop continues.
					if (agent.isRequired()) {

						throw new MailAgentException(agent, e);

					} else {

						log(LOG_ERROR, "Error while preprocessing message " + msg, e);
					}
				}
			}
		}
	}
}

/**
 * Same rules as preprocess, applied to Postprocessing agents.
 */
public void postprocess(MailAgentMessage msg, Collection rcpts) throws IOException, MailException {

	List services = getServices();
	for (int i = 0, n = services.size(); i < n; i++) {

		Service service = (Service) services.get(i);

		if (service instanceof MailAgent && service instanceof Postprocessing) {

			MailAgent agent = (MailAgent) service;

			Collection filtered = agent.filter(msg, rcpts);

			if (!filtered.isEmpty()) {

				try {
					if (Log.getTrace("smtp")) {
						log(LOG_DEBUG, agent.getName() + ": postprocessing " + msg + " for " + filtered);
					}
					agent.postprocess(msg, filtered);

				} catch (MailAgentException mae) {

					throw mae;

				} catch (Exception e) {

					if (agent.isRequired()) {

						throw new MailAgentException(agent, e);

					} else {

						log(LOG_ERROR, "Error while postprocessing message " + msg, e);
					}
				}
			}
		}
	}
}
}
