/*
 * Sets up a mail server whose connections are served by POPHandler. At initialisation it checks
 * the POP parameters and only logs warnings, never failing, for a short client timeout or for STLS
 * listed while SSL is not configured.
 */
package SK.almevik.dwarf.mail.pop;

import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.MailServer;

/**
 * Basic POP (Post Office Protocol Version 3) server.
 */
public class POPServer extends MailServer {

    public POPServer(String name) {
        super(name);
        setHandlerClass(POPHandler.class);
    }

    @Override
    public void init(Server parent) throws ServiceException {
        super.init(parent);

        // Check values from properties
        int timeout = ((POPParameters) getParameters()).getClientTimeout();
        // A timeout of zero or below is not warned about; only positive values under 600, such as
        // 300, trigger the warning.
        if (timeout > 0 && timeout < 600) {
            log(Service.LOG_WARN,
                    "Client timeout should be at least 600 seconds");
        }

        POPParameters params = (POPParameters) getParameters();
        if (params.containsExtension("STLS") && !isSSLConfigured()) {
            log(Service.LOG_WARN,
                    "STLS extension is disabled because no key store is configured");
        }
    }
}
