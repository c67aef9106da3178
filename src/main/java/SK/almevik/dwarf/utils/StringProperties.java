package SK.almevik.dwarf.utils;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Properties read from one string of comma-separated
 * <code>name=value</code> pairs, as given in a configuration attribute.
 */
public class StringProperties extends Properties {

    public StringProperties(String pairs) {
        StringTokenizer st = new StringTokenizer(pairs, ",");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int p = pair.indexOf('=');
            if (p > -1) {
                setProperty(pair.substring(0, p).trim(), pair.substring(p + 1).trim());
            } else if (pair.trim().length() > 0) {
                setProperty(pair.trim(), "");
            }
        }
    }
}
