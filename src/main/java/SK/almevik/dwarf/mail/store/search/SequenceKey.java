package SK.almevik.dwarf.mail.store.search;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.MailMessage;

/**
 * Search key for message sequences.
 *
 */
public class SequenceKey extends SearchKey {
    protected SequenceSet sequence;

    /**
     * Create a sequence key.
     *
     * @param sequence Message sequence.
     */
    public SequenceKey(SequenceSet sequence) {
        this.sequence = sequence;
    }

    /**
     * Return the message sequence.
     *
     */
    public SequenceSet getSequenceSet() {
        return sequence;
    }

    public boolean match(MailMessage message) throws MailException {
        // Whether numbers or UIDs are compared is decided by the SequenceSet, and "*" was resolved
        // when the set was built.
        return sequence.match(message);
    }

    public String toString() {
        return super.toString() + "(\"" + sequence + "\")";
    }
}
