package SK.almevik.dwarf.mail.smtp;

import SK.almevik.dwarf.ParametersService;
import SK.almevik.dwarf.tcpip.InetHostSet;

/**
 * PLACEHOLDER so that the tree compiles; the real parameters come with issue 2's SMTP part.
 */
public final class SMTPParameters extends ParametersService {

    public SMTPParameters(String name) {
        super(name);
    }

    public InetHostSet getAuthClients() { throw new UnsupportedOperationException(); }
    public InetHostSet getNoAuthClients() { throw new UnsupportedOperationException(); }
    public InetHostSet getRelayClients() { throw new UnsupportedOperationException(); }
    public InetHostSet getAuthRelayClients() { throw new UnsupportedOperationException(); }
    public InetHostSet getNoAuthRelayClients() { throw new UnsupportedOperationException(); }
    public int getClientTimeout() { throw new UnsupportedOperationException(); }
    public int getLoginDelay() { throw new UnsupportedOperationException(); }
    public int getMaxMessageSize() { throw new UnsupportedOperationException(); }
    public int getMaxRecipients() { throw new UnsupportedOperationException(); }
    public boolean getSendServerInfo() { throw new UnsupportedOperationException(); }
    public boolean getInsecureLoginDisabled() { throw new UnsupportedOperationException(); }
    public String getHostName() { throw new UnsupportedOperationException(); }
    public String getPostmasterAddress() { throw new UnsupportedOperationException(); }
    public String[] getExtensions() { throw new UnsupportedOperationException(); }
    public String[] getAuthMethods() { throw new UnsupportedOperationException(); }
    public boolean containsExtension(String s) { throw new UnsupportedOperationException(); }
    public boolean containsAuthMethod(String s) { throw new UnsupportedOperationException(); }
    public boolean containsRejectFrom(String s) { throw new UnsupportedOperationException(); }
    public boolean containsRejectTo(String s) { throw new UnsupportedOperationException(); }
}
