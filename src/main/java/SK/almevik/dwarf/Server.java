package SK.almevik.dwarf;

import java.util.List;

/**
 * A service that contains other services.
 */
public interface Server extends Service {

    /**
     * Adds a child service.
     * @param service the child service
     * @throws ServiceException if the service is not accepted
     */
    public void addService(Service service) throws ServiceException;

    /**
     * Removes a child service.
     */
    public void removeService(Service service);

    /**
     * Returns the child services in the order added.
     */
    public List getServices();

    /**
     * Returns the child services that are instances of the given class.
     */
    public List getServices(Class type);
}
