package SK.almevik.dwarf.auth;

import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;

/**
 * Checks a permission in the access control context it runs in, for use
 * with <code>Subject.doAs</code>.
 */
public class CheckPermissionAction implements PrivilegedAction {

    private Permission permission;

    public CheckPermissionAction(Permission permission) {
        this.permission = permission;
    }

    /**
     * @throws java.security.AccessControlException if the permission is not granted
     */
    public Object run() {
        AccessController.checkPermission(permission);
        return null;
    }
}
