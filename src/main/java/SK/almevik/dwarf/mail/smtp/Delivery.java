package SK.almevik.dwarf.mail.smtp;

import java.io.Serializable;

/**
 * One delivery record of a recipient: when it happened, its enhanced status code, its status
 * message and the queue node that recorded it.
 */
public class Delivery implements Serializable {

    /**
     * Fixed so that spooled recipients stay readable after changes to this class.
     */
    private static final long serialVersionUID = 7310429823660149L;

    private long time;

    private String status;

    private String message;

    private String nodeId;

    /**
     * Creates a delivery record without a node.
     *
     * @param time the time in milliseconds
     * @param status the enhanced status code, e.g. <code>2.1.5</code>
     * @param message the status message
     */
    public Delivery(long time, String status, String message) {
        this(time, status, message, null);
    }

    /**
     * Creates a delivery record of the given queue node.
     */
    Delivery(long time, String status, String message, String nodeId) {
        this.time = time;
        this.status = status;
        this.message = message;
        this.nodeId = nodeId;
    }

    public long getTime() {
        return time;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the id of the node that recorded this delivery, or <code>null</code>.
     */
    public String getNodeId() {
        return nodeId;
    }
}
