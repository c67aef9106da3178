package SK.almevik.dwarf.mail.smtp;

import java.io.Serializable;

/**
 * PLACEHOLDER so that the tree compiles; the real delivery comes with issue 4.
 */
public class Delivery implements Serializable {

    public Delivery(long time, String status, String message) {
    }

    public long getTime() { throw new UnsupportedOperationException(); }
    public String getStatus() { throw new UnsupportedOperationException(); }
    public String getMessage() { throw new UnsupportedOperationException(); }
    public String getNodeId() { throw new UnsupportedOperationException(); }
}
