package SK.almevik.dwarf.mail.store;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.auth.MailPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * File-backed ACL store implementation: each user's permissions are one serialized list in the
 * user's directory.
 */
public class FileACLStore extends GenericFileStore implements ACLStore {
    private static final String ACL_FILE = ".acl";

    /**
     * Creates a new file ACL store service.
     *
     * @param name service name
     */
    public FileACLStore(String name) {
        super(name);
    }

    /**
     * A user with no file has no permissions.
     */
    public MailPermission[] getPermissions(String user) throws MailException {
        List list = (List)readObject(user, ACL_FILE);
        if (list == null) {
            return new MailPermission[0];
        }
        return (MailPermission[])list.toArray(new MailPermission[list.size()]);
    }

    public void addPermission(String user, MailPermission permission)
            throws MailException {
        if (!lock(user, ACL_FILE)) {
            throw new MailException("Unable to acquire lock for: " + user);
        }
        try {
            // Read, add and store under one lock, so concurrent additions are not lost.
            List list = (List)readObject(user, ACL_FILE);
            if (list == null) {
                list = new ArrayList();
            }
            list.add(permission);
            storeObject(user, ACL_FILE, list);
        } finally {
            unlock(user, ACL_FILE);
        }
    }
}
