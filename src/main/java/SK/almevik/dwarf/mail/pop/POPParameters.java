package SK.almevik.dwarf.mail.pop;

import SK.almevik.dwarf.ParametersService;

import java.util.Arrays;

/**
 * POP specific parameters for {@link SK.almevik.dwarf.mail.pop.POPServer}.
 *
 */
public final class POPParameters extends ParametersService {

    protected int clientTimeout = 600;
    protected boolean sendServerInfo = false;
    protected int loginDelay = 5;
    protected String [] extensions = new String [] {
        "SASL", "STLS", "TOP", "UIDL", "USER",
    };
    protected String [] authMethods = new String [] {
        "LOGIN", "PLAIN",
    };
    protected boolean insecureLoginDisabled = false;
    protected boolean enableBrokenAUTH = true;
    protected boolean checkACL = false;
    protected boolean updateACL = true;

    private static final String [] ALL_EXTENSIONS = new String [] {
        "SASL", "STLS", "TOP", "UIDL", "USER",
    };

    private static final String [] ALL_AUTH_METHODS = new String [] {
        "LOGIN", "PLAIN",
    };

    public POPParameters(String name) {
        super(name);
    }

    /**
     * Return all POP extensions supported by this implementation.
     */
    public String [] getAllExtensions() {
        return ALL_EXTENSIONS.clone();
    }

    /**
     * Return authentication methods supported by this implementation.
     */
    public String [] getAllAuthMethods() {
        return ALL_AUTH_METHODS.clone();
    }

    /**
     * Change the state of <tt>sendServerInfo</tt> flag.
     */
    public void setSendServerInfo(boolean enable) {
        sendServerInfo = enable;
    }

    /**
     * Returns the current setting of <tt>sendServerInfo</tt> flag.
     * @see #setSendServerInfo
     */
    public boolean getSendServerInfo() {
        return sendServerInfo;
    }

    /**
     * Set timeout for idle client connections.
     *
     * @param timeout client timeout in seconds
     */
    public void setClientTimeout(int timeout) {
        clientTimeout = timeout;
    }

    /**
     * Return timeout for idle client connections.
     *
     * @return client timeout in seconds
     */
    public int getClientTimeout() {
        return clientTimeout;
    }

    /**
     * Set the number of seconds server has to wait before processing
     * the <tt>USER</tt> command.
     *
     * @param delay delay in seconds
     */
    public void setLoginDelay(int delay) {
        loginDelay = delay;
    }

    /**
     * Return the number of seconds server has to wait before processing
     * <tt>USER</tt> command.
     *
     * @see #setLoginDelay
     * @return delay in seconds
     */
    public int getLoginDelay() {
        return loginDelay;
    }

    /**
     * Set list of POP protocol extensions supported by this server.
     */
    public void setExtensions(String [] extensions) {
        readOnly(1);
        this.extensions = extensions;
        Arrays.sort(this.extensions, String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Return list of POP protocol extensions.
     */
    public String [] getExtensions() {
        return extensions.clone();
    }

    /**
     * Returns <tt>true</tt> if this server implements the specified
     * extension
     * @param extension the name of the extension
     */
    public boolean containsExtension(String extension) {
        return Arrays.binarySearch(extensions, extension, String.CASE_INSENSITIVE_ORDER) >= 0;
    }

    public void setAuthMethods(String [] methods) {
        readOnly(1);
        authMethods = methods;
        Arrays.sort(authMethods, String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Return list of authentication methods.
     */
    public String [] getAuthMethods() {
        return authMethods.clone();
    }

    /**
     * Returns <tt>true</tt> if this server implements the specified
     * authentication method
     * @param method the name of the method
     */
    public boolean containsAuthMethod(String method) {
        return Arrays.binarySearch(authMethods, method, String.CASE_INSENSITIVE_ORDER) >= 0;
    }

    /**
     * Change the state of 'insecure login disabled' flag. If flag is
     * <tt>true</tt> clients cannot insecurely login to server.
     */
    public void setInsecureLoginDisabled(boolean enable) {
        insecureLoginDisabled = enable;
    }

    /**
     * Returns the state of 'insecure login disabled' flag.
     */
    public boolean getInsecureLoginDisabled() {
        return insecureLoginDisabled;
    }

    /**
     * Returns the state of 'check access control list rights' flag.
     */
    public boolean getCheckACL() {
        return checkACL;
    }

    /**
     * Changes 'check access control list rights' flag.
     */
    public void setCheckACL(boolean enable) {
        readOnly(1);
        checkACL = enable;
    }

    /**
     * Returns <tt>true</tt> if non standard authentication methods are
     * advertised, else returns <tt>false</tt>.
     */
    public boolean getEnableBrokenAUTH() {
        return enableBrokenAUTH;
    }

    /**
     * Enable broken authentication methods.
     *
     * @param enable if <tt>true</tt> broken authentication methods will be advertised.
     */
    public void setEnableBrokenAUTH(boolean enable) {
        enableBrokenAUTH = enable;
    }

    /**
     * Returns the state of 'update access control list rights' flag.
     */
    public boolean getUpdateACL() {
        return updateACL;
    }

    /**
     * Change the state of 'update access control list rights' flag.
     */
    public void setUpdateACL(boolean enable) {
        readOnly(1);
        this.updateACL = enable;
    }
}
