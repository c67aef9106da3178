package SK.almevik.dwarf.mail.auth;

import java.security.Permission;
import java.util.Locale;

/**
 * MailPermission's <i>name</i> is a mailbox name (e.g. MyFolder.*)
 * and <i>actions</i> is a combination of IMAP rights:
 * <p><ul>
 * <li><i>l</i> lookup mailbox
 * <li><i>r</i> read mailbox (select mailbox)
 * <li><i>s</i> seen keeping across sessions
 * <li><i>w</i> write flags other than <i>s</i>
 * <li><i>i</i> insert and append
 * <li><i>p</i> send (post) mail to mailbox
 * <li><i>c</i> create mailboxes as inferior
 * <li><i>d</i> delete message and delete mailbox
 * <li><i>a</i> administer (ie. set/get ACL)
 * <li><i>1</i> permission applies to top level of mailbox and neither
 *      to inferior message nor to second level deep inferior mailboxes
 * </p></ul>
 */
public final class MailPermission extends Permission {

    private static final long serialVersionUID = 18443034801061324L;

    /** IMAP lookup right (l) */
    private static final int LOOKUP = 1;

    /** IMAP read right (r) */
    private static final int READ = 2;

    /** IMAP seen keeping right (s) */
    private static final int SEEN = 4;

    /** IMAP write (other than seen) flags right (w) */
    private static final int WRITE = 8;

    /** IMAP insert and append right (i) */
    private static final int INSERT = 16;

    /** IMAP send (post) mail right (p) */
    private static final int POST = 32;

    /** IMAP create mailboxes as inferior right (c) */
    private static final int CREATE = 64;

    /** IMAP delete mailboxes and messages right (d) */
    private static final int DELETE = 128;

    /** IMAP administer right (a) */
    private static final int ADMIN = 256;

    /** Top level mailbox right (1) */
    private static final int ONE = 512;

    /** Combination of all rights */
    private static final int ALL = 1023;

    /** No rights */
    private static final int NONE = 0;

    /**
     * mask holds the rights bits defined above. actions caches their letter form, is rebuilt by
     * getActions and is not serialized.
     */
    private int mask;
    private String pattern;
    private boolean wildcard;
    private transient String actions;

    /**
     * Creates new MailPermission with a name (mailbox)
     * and actions (rights).
     * @param mailbox mailbox name
     * @param actions rights in IMAP actions format
     */
    public MailPermission(String mailbox, String actions) {

        super(mailbox);
        if (mailbox == null) {
            throw new NullPointerException("Null mailbox");
        }

        // "*" gets an empty prefix and so covers every mailbox; "Foo.*" keeps the prefix "Foo.".
        // The name passed to the superclass stays as given.
        if (mailbox.equals("*")) {
            // "*" will mask all mailboxes including INBOX
            wildcard = true;
            pattern = "";
        }
        else if (mailbox.endsWith("*")) {
            wildcard = true;
            pattern = mailbox.substring(0, mailbox.length() - 1);
        }
        else {
            pattern = mailbox;
        }
        mask = getMask(actions);
    }

    /**
     * <code>actions</code> can be optionally preceed by "+" or "-".
     * @param actions plus a new rights to current actions or minus.
     */
    public void modifyActions(String actions) {

        // getMask skips a leading sign and rejects null or empty input before charAt is reached.
        // With mask "lr", "+w" gives "lrw", "-r" gives "l" and "w" gives "w". Removing every right
        // leaves mask 0, which is allowed here but rejected by the constructor.
        int m = getMask(actions);

        char c = actions.charAt(0);
        if (c == '+') {
            mask |= m;
        }
        else if (c == '-') {
            mask &= ~m;
        }
        else {
            mask = m;
        }

        // clear cache
        this.actions = null;
    }

    public String getActions() {

        // Letters come out in the fixed order l r s w i p c d a 1, so "rl" reads back as "lr".
        if (actions == null) {
            StringBuffer sb = new StringBuffer();

            if ((mask & LOOKUP) == LOOKUP) {
                sb.append('l');
            }
            if ((mask & READ) == READ) {
                sb.append('r');
            }
            if ((mask & SEEN) == SEEN) {
                sb.append('s');
            }
            if ((mask & WRITE) == WRITE) {
                sb.append('w');
            }
            if ((mask & INSERT) == INSERT) {
                sb.append('i');
            }
            if ((mask & POST) == POST) {
                sb.append('p');
            }
            if ((mask & CREATE) == CREATE) {
                sb.append('c');
            }
            if ((mask & DELETE) == DELETE) {
                sb.append('d');
            }
            if ((mask & ADMIN) == ADMIN) {
                sb.append('a');
            }
            if ((mask & ONE) == ONE) {
                sb.append('1');
            }
            actions = sb.toString();
        }
        return actions;
    }

    /**
     * Loops through arrays of permissions. If at least one
     * of the permissions implies this permission then true is returned.
     * @param perms an array of permissions
     * @return true if at least one implies, false otherwise
     */
    public boolean impliedBy(MailPermission[] perms) {

        for (int i = 0; i < perms.length; i++) {
            if (perms[i].implies(this)) {
                return true;
            }
        }
        return false;
    }

    public boolean implies(Permission p) {

        if (this == p) {
            return true;
        }
        if (!getClass().isInstance(p)) {
            return false;
        }
        MailPermission that = (MailPermission)p;
        // Every right asked for must be held: "lr" implies "l" but not "lw".
        if ((mask & that.mask) != that.mask) {
            return false;
        }

        if (wildcard) {
            // Case-insensitive prefix test on this pattern: "Foo.*" implies "foo.Bar" and "FOO."
            // but not "Foo", and "*" implies every mailbox. Whether the other permission is itself
            // a wildcard is not considered.
            return pattern.regionMatches(true, 0, that.pattern, 0, pattern.length());
        }

        // Without a wildcard the names must match exactly, ignoring case.
        return pattern.equalsIgnoreCase(that.pattern);
    }

    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (getClass().isInstance(obj)) {
            final MailPermission that = (MailPermission)obj;
            // Equality uses the pattern, ignoring case, and the mask; the wildcard flag is not
            // compared.
            if (pattern.equalsIgnoreCase(that.pattern) && mask == that.mask) {
                return true;
            }
        }
        return false;
    }

    public int hashCode() {

        int result = 32;
        // Lower-casing keeps the hashes of patterns that differ only in letter case alike, as
        // equals requires; Locale.ROOT makes the result independent of the default locale.
        result = 37 * result + pattern.toLowerCase(Locale.ROOT).hashCode();
        result = 37 * result + mask;
        return result;
    }

    public String toString() {
        return getClass().getName() + " \"" + getName() + "\" " + getActions();
    }

    private int getMask(String actions) {

        if (actions == null || actions.length() == 0) {
            throw new IllegalArgumentException("No actions");
        }
        
        // Only the exact string "*" means all rights. "+*" or "l*" is rejected, since '*' is not a
        // right letter.
        if (actions.equals("*")) {
            return ALL;
        }

        int mask = NONE;
        char c;
        int n = actions.length();

        for (int i = 0; i < n; i++) {

            c = actions.charAt(i);
            // A sign counts only as the first character, while whitespace and commas are skipped
            // anywhere, so "+l, r" yields LOOKUP|READ. && binds tighter than ||, so the position
            // test applies only to the sign.
            if (i == 0 && (c == '+' || c == '-') || c == ' ' || c == '\r' || c == '\n' || c == '\f' || c == '\t' || c == ',') {
                continue;
            }

            // Letters are case-insensitive: "LR" gives the same mask as "lr".
            switch (Character.toLowerCase(c)) {
                case 'l':
                    mask |= LOOKUP;
                    break;
                case 'r':
                    mask |= READ;
                    break;
                case 's':
                    mask |= SEEN;
                    break;
                case 'w':
                    mask |= WRITE;
                    break;
                case 'i':
                    mask |= INSERT;
                    break;
                case 'p':
                    mask |= POST;
                    break;
                case 'c':
                    mask |= CREATE;
                    break;
                case 'd':
                    mask |= DELETE;
                    break;
                case 'a':
                    mask |= ADMIN;
                    break;
                case '1':
                    mask |= ONE;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid action: " + c);
            }
        }

        // Input made only of a sign and separators, such as "+" or " , ", grants no rights and is
        // rejected.
        if (mask == NONE) {
            throw new IllegalArgumentException("Invalid actions: " + actions);
        }
        return mask;
    }
}
