package SK.almevik.dwarf.mail.smtp;

/**
 * PLACEHOLDER so that the tree compiles; the real node comes with issue 4.
 */
public class Node {

    public Node(String id, boolean force) {
    }

    public String getId() {
        throw new UnsupportedOperationException();
    }
}
