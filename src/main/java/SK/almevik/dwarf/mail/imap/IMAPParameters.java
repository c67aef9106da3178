package SK.almevik.dwarf.mail.imap;

import SK.almevik.dwarf.ParametersService;

import java.util.Arrays;

/**
 * IMAPParameters represents parameters for IMAP protocol.
 */
public final class IMAPParameters extends ParametersService {

    /**
     * In seconds; the default of 1800 is 30 minutes.
     */
    protected int clientTimeout = 1800;

    protected boolean sendServerInfo = false;

    /**
     * Kept in case-insensitive sorted order because containsExtension uses a binary search; new
     * defaults must be inserted in that order.
     */
    protected String[] extensions = new String[] {
        "AUTH", 
        "LITERAL+",
        "NAMESPACE",
        "STARTTLS"
    };

    /**
     * The same sorted-order rule applies here, for containsAuthMethod.
     */
    protected String[] authMethods = new String[] {
            "LOGIN", 
            "PLAIN"
    };

    /**
     * In seconds.
     */
    protected int loginDelay = 5;

    protected boolean insecureLoginDisabled = false;

    protected boolean checkACL = false;

    protected boolean updateACL = true;

    /**
     * Creates new IMAPParameters with specified name.
     * @param name service name
     */
    public IMAPParameters(String name) {
        super(name);
    }

    /**
     * Get all extensions supported by server implementation - including ACL.
     */
    public String[] getAllExtensions() {
        // Returns a clone so callers cannot alter the shared static list.
        return ALL_EXTENSIONS.clone();
    }
    
    public String[] getAllAuthMethods() {
        return ALL_AUTH_METHODS.clone();
    }

    /**
     * After how many seconds of inactivity client will be disconnected.
     */
    public void setClientTimeout(int seconds) {
        this.clientTimeout = seconds;
    }

    public int getClientTimeout() {
        return clientTimeout;
    }

    public boolean getSendServerInfo() {
        return sendServerInfo;
    }

    /**
     * Send Dwarf server implementation etc. information to client
     */
    public void setSendServerInfo(boolean enable) {
        this.sendServerInfo = enable;
    }

    /**
     * Returns supported extensions. This will be sent by CAPABILITY
     * command.
     */
    public String[] getExtensions() {
        return extensions.clone();
    }

    public boolean containsExtension(String extension) {
        // A binary search is valid only while the array is sorted case-insensitively; "starttls"
        // finds "STARTTLS".
        return Arrays.binarySearch(extensions, extension, String.CASE_INSENSITIVE_ORDER) >= 0;
    }

    public void setExtensions(String[] extensions) {
        readOnly(1);
        // The caller's array is kept, not copied, and is sorted in place, so the caller sees it
        // reordered. Changing it afterwards can break the order the contains methods rely on.
        this.extensions = extensions;
        Arrays.sort(this.extensions, String.CASE_INSENSITIVE_ORDER);
    }

    public String[] getAuthMethods() {
        return authMethods.clone();
    }

    public boolean containsAuthMethod(String method) {
        return Arrays.binarySearch(authMethods, method, String.CASE_INSENSITIVE_ORDER) >= 0;
    }
    
    public void setAuthMethods(String[] methods) {
        readOnly(1);
        this.authMethods = methods;
        Arrays.sort(this.authMethods, String.CASE_INSENSITIVE_ORDER);
    }

    public int getLoginDelay() {
        return loginDelay;
    }

    /**
     * Number of seconds a client should wait before retry login
     * after unsuccessfull re-try limit has been reached.
     */
    public void setLoginDelay(int delay) {
        this.loginDelay = delay;
    }

    public boolean getInsecureLoginDisabled() {
        return insecureLoginDisabled;
    }

    public void setInsecureLoginDisabled(boolean enable) {
        this.insecureLoginDisabled = enable;
    }

    public boolean getCheckACL() {
        return checkACL;
    }

    public void setCheckACL(boolean enable) {
        readOnly(1);
        this.checkACL = enable;
    }

    public boolean getUpdateACL() {
        return updateACL;
    }

    public void setUpdateACL(boolean enable) {
        readOnly(1);
        this.updateACL = enable;
    }

    /**
     * A superset of the default extensions, in the same sorted order.
     */
    private static final String[] ALL_EXTENSIONS =
            new String[] {
                "ACL", "AUTH", "ID",
                "LITERAL+", "LOGINDISABLED",
                "NAMESPACE", "STARTTLS"
            };
    
    private static final String[] ALL_AUTH_METHODS =
            new String[] { 
                    "LOGIN", "PLAIN" 
    };
}
