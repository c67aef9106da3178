package SK.almevik.dwarf.mail.store;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.auth.MailPermission;

/**
 * Store of the access rights of each user to mailboxes.
 */
public interface ACLStore {

    /**
     * Returns the permissions granted to the user, an empty array if none.
     */
    public MailPermission[] getPermissions(String user) throws MailException;

    /**
     * Grants a permission to the user.
     */
    public void addPermission(String user, MailPermission permission) throws MailException;
}
