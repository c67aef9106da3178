package SK.almevik.dwarf;

/**
 * Signals that a service was placed under a parent of the wrong class.
 */
public class IllegalServiceClassException extends ServiceException {

    /**
     * @param expected the class the parent service should be an instance of
     */
    public IllegalServiceClassException(Class expected) {
        super("Parent service is not an instance of " + expected.getName());
    }
}
