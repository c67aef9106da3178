package SK.almevik.dwarf;

import SK.almevik.dwarf.auth.AuthId;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Base implementation of a server: a service containing child services,
 * which are initialized, started and stopped with it.
 */
public class GenericServer extends GenericService implements Server {

    private List services = new ArrayList();

    private String loginConfig;

    public GenericServer(String name) {
        super(name);
    }

    public void addService(Service service) throws ServiceException {
        synchronized (services) {
            services.add(service);
        }
    }

    public void removeService(Service service) {
        synchronized (services) {
            services.remove(service);
        }
    }

    public List getServices() {
        synchronized (services) {
            return new ArrayList(services);
        }
    }

    public List getServices(Class type) {
        List list = getServices();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!type.isInstance(list.get(i))) {
                list.remove(i);
            }
        }
        return list;
    }

    public void init(Server parent) throws ServiceException {
        super.init(parent);
        List list = getServices();
        for (int i = 0; i < list.size(); i++) {
            Service service = (Service)list.get(i);
            try {
                service.init(this);
            } catch (ServiceException e) {
                throw new ServiceException("Service " + service.getName() + ": " + e.getMessage(), e);
            }
        }
    }

    public void start() throws ServiceException {
        super.start();
        List list = getServices();
        for (int i = 0; i < list.size(); i++) {
            ((Service)list.get(i)).start();
        }
    }

    public void stop() {
        List list = getServices();
        for (int i = list.size() - 1; i >= 0; i--) {
            try {
                ((Service)list.get(i)).stop();
            } catch (RuntimeException e) {
                log(LOG_ERROR, "Error while stopping " + list.get(i), e);
            }
        }
        super.stop();
    }

    /**
     * Sets the name of the JAAS login configuration entry.
     */
    public void setLoginConfig(String name) {
        loginConfig = name;
    }

    /**
     * Returns the JAAS login configuration entry of this server, inherited
     * from the parent when not set, <code>dwarf</code> at the root.
     */
    public String getLoginConfig() {
        if (loginConfig != null) {
            return loginConfig;
        }
        if (parent instanceof GenericServer) {
            return ((GenericServer)parent).getLoginConfig();
        }
        return "dwarf";
    }

    /**
     * Logs a subject in through JAAS.
     * @return the identity of the login, for {@link #logout}
     * @throws LoginException if the login fails
     */
    public AuthId login(Subject subject, CallbackHandler handler)
            throws LoginException {
        LoginContext lc = new LoginContext(getLoginConfig(), subject, handler);
        lc.login();
        return new AuthId(lc);
    }

    /**
     * Logs out a subject logged in by {@link #login}.
     */
    public void logout(AuthId id, Subject subject) throws LoginException {
        id.getLoginContext().logout();
    }
}
