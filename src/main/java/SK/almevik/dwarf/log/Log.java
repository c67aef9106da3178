package SK.almevik.dwarf.log;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Holds the logger and the facilities whose debug and trace output is on,
 * as named by the <code>debug</code> and <code>trace</code> attributes of
 * the configuration root.
 */
public class Log {

    private static Set debug = new HashSet();

    private static Set trace = new HashSet();

    private static Logger logger = new Logger();

    /**
     * Sets the comma-separated facilities with debug output on.
     */
    public static void setDebug(String facilities) {
        debug = toSet(facilities);
    }

    /**
     * Sets the comma-separated facilities with trace output on.
     */
    public static void setTrace(String facilities) {
        trace = toSet(facilities);
    }

    public static boolean getDebug(String facility) {
        return debug.contains(facility);
    }

    public static boolean getTrace(String facility) {
        return trace.contains(facility);
    }

    public static Logger getLogger() {
        return logger;
    }

    private static Set toSet(String facilities) {
        Set set = new HashSet();
        StringTokenizer st = new StringTokenizer(facilities, ",");
        while (st.hasMoreTokens()) {
            set.add(st.nextToken().trim());
        }
        return set;
    }
}
