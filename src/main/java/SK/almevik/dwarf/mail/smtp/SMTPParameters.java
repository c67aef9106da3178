package SK.almevik.dwarf.mail.smtp;

import SK.almevik.dwarf.ParametersService;
import SK.almevik.dwarf.tcpip.InetHostSet;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * SMTP specific parameters for {@link SK.almevik.dwarf.mail.smtp.SMTPServer}.
 *
 */
public final class SMTPParameters extends ParametersService {

    protected String hostName;
    protected String postmasterAddress;
    protected int clientTimeout = 600;
    protected boolean sendServerInfo = false;
    protected int loginDelay = 5;
    protected String [] extensions = new String [] {
        "8BITMIME", "AUTH", "DSN", "ETRN", "SIZE", "STARTTLS",
    };
    protected String [] authMethods = new String [] {
        "LOGIN", "PLAIN",
    };
    protected boolean insecureLoginDisabled = false;
    protected int maxMessageSize = 10485760;
    protected int maxRecipients = SMTPConstants.SMTP_MIN_RECIPIENTS_NUMBER;
    protected String [] rejectFrom = new String [0];
    protected String [] rejectTo = new String [0];
    protected InetHostSet relayClients = new InetHostSet("");
    protected InetHostSet authRelayClients = new InetHostSet("");
    protected InetHostSet noAuthRelayClients = new InetHostSet("");
    protected InetHostSet authClients = new InetHostSet("");
    protected InetHostSet noAuthClients = new InetHostSet("");

    public SMTPParameters(String name) {
        super(name);
    }

    /**
     * Set the host name the server greets with and the queue uses in its messages.
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Return the host name; the name of the local host when none is set.
     */
    public String getHostName() {
        if (hostName == null) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                hostName = "localhost";
            }
        }
        return hostName;
    }

    /**
     * Set the address that delivery status notifications come from.
     */
    public void setPostmasterAddress(String address) {
        postmasterAddress = address;
    }

    /**
     * Return the postmaster address; <tt>postmaster@</tt><i>hostName</i> when none is set.
     */
    public String getPostmasterAddress() {
        if (postmasterAddress == null) {
            return SMTPConstants.POSTMASTER + "@" + getHostName();
        }
        return postmasterAddress;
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
     * Set timeout for idle client connections (also used for the connections
     * the server makes when relaying).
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
     * Set the number of seconds server waits after a failed <tt>AUTH</tt>.
     *
     * @param delay delay in seconds
     */
    public void setLoginDelay(int delay) {
        loginDelay = delay;
    }

    /**
     * Return the number of seconds server waits after a failed <tt>AUTH</tt>.
     */
    public int getLoginDelay() {
        return loginDelay;
    }

    /**
     * Set list of SMTP service extensions supported by this server.
     */
    public void setExtensions(String [] extensions) {
        readOnly(1);
        this.extensions = extensions;
        Arrays.sort(this.extensions, String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Return list of SMTP service extensions.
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
     * <tt>true</tt> clients cannot login with a plain text method outside TLS.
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
     * Set the maximal message size in bytes; <tt>0</tt> means no limit.
     *
     * @throws IllegalArgumentException if the size is below
     *         {@link SMTPConstants#SMTP_MIN_MESSAGE_SIZE}
     */
    public void setMaxMessageSize(int size) {
        if (size != 0 && size < SMTPConstants.SMTP_MIN_MESSAGE_SIZE) {
            throw new IllegalArgumentException("Maximal message size below " + SMTPConstants.SMTP_MIN_MESSAGE_SIZE);
        }
        maxMessageSize = size;
    }

    public int getMaxMessageSize() {
        return maxMessageSize;
    }

    /**
     * Set the maximal number of recipients of a message; <tt>0</tt> means no limit.
     *
     * @throws IllegalArgumentException if the number is below
     *         {@link SMTPConstants#SMTP_MIN_RECIPIENTS_NUMBER}
     */
    public void setMaxRecipients(int number) {
        if (number != 0 && number < SMTPConstants.SMTP_MIN_RECIPIENTS_NUMBER) {
            throw new IllegalArgumentException("Maximal number of recipients below " + SMTPConstants.SMTP_MIN_RECIPIENTS_NUMBER);
        }
        maxRecipients = number;
    }

    public int getMaxRecipients() {
        return maxRecipients;
    }

    /**
     * Set the rejected sender addresses and domains (<tt>@domain</tt>).
     */
    public void setRejectFrom(String [] addresses) {
        rejectFrom = addresses;
        Arrays.sort(rejectFrom, String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Returns <tt>true</tt> if the sender address or domain is rejected.
     */
    public boolean containsRejectFrom(String address) {
        return Arrays.binarySearch(rejectFrom, address, String.CASE_INSENSITIVE_ORDER) >= 0;
    }

    /**
     * Set the rejected recipient addresses and domains (<tt>@domain</tt>).
     */
    public void setRejectTo(String [] addresses) {
        rejectTo = addresses;
        Arrays.sort(rejectTo, String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Returns <tt>true</tt> if the recipient address or domain is rejected.
     */
    public boolean containsRejectTo(String address) {
        return Arrays.binarySearch(rejectTo, address, String.CASE_INSENSITIVE_ORDER) >= 0;
    }

    /**
     * Set the clients allowed to relay mail to foreign domains.
     */
    public void setRelayClients(InetHostSet clients) {
        relayClients = clients;
    }

    public InetHostSet getRelayClients() {
        return relayClients;
    }

    /**
     * Set the relay clients that must authenticate before relaying.
     */
    public void setAuthRelayClients(InetHostSet clients) {
        authRelayClients = clients;
    }

    public InetHostSet getAuthRelayClients() {
        return authRelayClients;
    }

    /**
     * Set the exceptions from <tt>authRelayClients</tt>.
     */
    public void setNoAuthRelayClients(InetHostSet clients) {
        noAuthRelayClients = clients;
    }

    public InetHostSet getNoAuthRelayClients() {
        return noAuthRelayClients;
    }

    /**
     * Set the clients that must authenticate before sending mail.
     */
    public void setAuthClients(InetHostSet clients) {
        authClients = clients;
    }

    public InetHostSet getAuthClients() {
        return authClients;
    }

    /**
     * Set the exceptions from <tt>authClients</tt>.
     */
    public void setNoAuthClients(InetHostSet clients) {
        noAuthClients = clients;
    }

    public InetHostSet getNoAuthClients() {
        return noAuthClients;
    }
}
