package SK.almevik.dwarf;

import SK.almevik.dwarf.log.Log;
import SK.almevik.dwarf.log.Logger;

import java.util.List;

/**
 * Base implementation of a service. The state is 0 when created, 1 after
 * <code>init</code>, 2 while running and 3 after <code>stop</code>.
 */
public abstract class GenericService implements Service {

    protected String name;

    protected Server parent;

    private volatile int state;

    public GenericService(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Server getParent() {
        return parent;
    }

    public void init(Server parent) throws ServiceException {
        this.parent = parent;
        state = 1;
    }

    public void start() throws ServiceException {
        state = 2;
    }

    public void stop() {
        state = 3;
    }

    /**
     * Returns true while this service is in the given state.
     */
    public boolean getState(int state) {
        return this.state == state;
    }

    protected void setState(int state) {
        this.state = state;
    }

    /**
     * Refuses a change once this service has reached the given state.
     * @throws IllegalStateException if the state has been reached
     */
    protected void readOnly(int state) {
        if (this.state >= state) {
            throw new IllegalStateException("Service " + name + " is read only");
        }
    }

    public Logger getLogger() {
        return Log.getLogger();
    }

    public void log(int level, String message) {
        getLogger().log(name, level, message);
    }

    public void log(int level, String message, Throwable t) {
        getLogger().log(name, level, message, t);
    }

    /**
     * Returns the nearest parameters service: a child of this service if it
     * is a server, else of its parent, or of the parent's parent and so on.
     * @return the parameters, or <code>null</code> if there are none
     */
    public ParametersService getParameters() {
        for (Server server = this instanceof Server ? (Server)this : parent; server != null;
                server = ((GenericService)server).parent) {
            List list = server.getServices(ParametersService.class);
            if (!list.isEmpty()) {
                return (ParametersService)list.get(0);
            }
        }
        return null;
    }

    public String toString() {
        return name;
    }
}
