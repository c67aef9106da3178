package SK.almevik.dwarf;

/**
 * A service that reports its current state to the console.
 */
public interface Reportable {

    /**
     * Returns a one line report of the current state.
     */
    public String report();
}
