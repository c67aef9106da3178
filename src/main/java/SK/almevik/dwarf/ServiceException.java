package SK.almevik.dwarf;

/**
 * Signals an error in the configuration or the life cycle of a service.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
