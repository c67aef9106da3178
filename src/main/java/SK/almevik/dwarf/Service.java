package SK.almevik.dwarf;

/**
 * A service of the framework: a named part of the service tree with a life
 * cycle of <code>init</code>, <code>start</code> and <code>stop</code>.
 */
public interface Service {

    public static final int LOG_ERROR = 0;
    public static final int LOG_WARN = 1;
    public static final int LOG_INFO = 2;
    public static final int LOG_XFER = 3;
    public static final int LOG_DEBUG = 4;
    public static final int LOG_TRACE = 5;

    /**
     * Returns the name of this service.
     */
    public String getName();

    /**
     * Initializes this service as a child of the given server.
     * @param parent the containing server
     * @throws ServiceException if the service cannot be initialized
     */
    public void init(Server parent) throws ServiceException;

    /**
     * Starts this service after the whole tree has been initialized.
     * @throws ServiceException if the service cannot be started
     */
    public void start() throws ServiceException;

    /**
     * Stops this service and releases its resources.
     */
    public void stop();
}
