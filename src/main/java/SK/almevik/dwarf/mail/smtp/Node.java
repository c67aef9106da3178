package SK.almevik.dwarf.mail.smtp;

/**
 * A node of the mail queue: the job a queued message is processed for.
 * <code>#process</code> is the first processing of a new message, <code>#all</code> every
 * node, and a domain name the node that relays to that domain.
 */
public class Node {

    private String id;

    private boolean force;

    /**
     * Creates a queue node.
     *
     * @param id the node id
     * @param force if <code>true</code> the retry interval is ignored
     */
    public Node(String id, boolean force) {
        this.id = id;
        this.force = force;
    }

    /**
     * Returns the node id.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns <code>true</code> if the retry interval is ignored.
     */
    public boolean isForce() {
        return force;
    }
}
