package SK.almevik.dwarf.mail;

import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.store.ACLStore;
import SK.almevik.dwarf.mail.store.MailStore;
import SK.almevik.dwarf.mail.store.UserStore;
import SK.almevik.dwarf.main.Main;
import SK.almevik.dwarf.tcpip.TCPIPServer;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * MailServer is base class for protocols (e.g. IMAP, POP)
 * which reads Mail Stores for incoming data. MailServer is
 * always a container of logical MailHosts and provides
 * mapping of incoming username to requested Mail Stores from
 * a given MailHost.
 * @see SK.almevik.dwarf.mail.MailHost
 * @see SK.almevik.dwarf.mail.store.MailStore
 * @see SK.almevik.dwarf.mail.store.UserStore
 * @see SK.almevik.dwarf.mail.store.ACLStore
 */
public abstract class MailServer extends TCPIPServer {

    /**
     * Mail hosts keyed by lower-case host ID.
     */
    protected Map hosts = new HashMap();

    /**
     * The first MailHost added; it serves users without a domain and supplies stores that a
     * matched host lacks.
     */
    private MailHost defaultHost;

    static {
        // Runs once when the class is loaded; if the version check fails, class initialization
        // fails and no mail server can be created.
        if (!Main.checkDwarfVersion(MailConstants.MAIL_REQUIRED_DWARF_VERSION)) {
            throw new RuntimeException("Invalid framework version");
        }
    }

    /**
     * Creates new MailServer with a specified name.
     * @param name service name
     */
    public MailServer(String name) {
        super(name);
    }

    /**
     * {@inheritDoc}
     * Container of MailHosts.
     * @see SK.almevik.dwarf.mail.MailHost
     */
    public void addService(Service service) throws ServiceException {

        super.addService(service);
        if (service instanceof MailHost) {
            if (defaultHost == null) {
                defaultHost = (MailHost)service;
            }
            // a host may have several comma-separated IDs
            String id = ((MailHost)service).getHostId();
            // The host ID must be set before the host is added. IDs are lower-cased and trimmed,
            // so "D1, d2" registers keys "d1" and "d2". A later host with the same ID replaces the
            // earlier one in the map, but the default host stays the first one added.
            StringTokenizer st = new StringTokenizer(id.toLowerCase(), ",");
            while (st.hasMoreTokens()) {
                hosts.put(st.nextToken().trim(), service);
            }
        }
    }

    /**
     * {@inheritDoc}
     * @throws ServiceException if there is no default mail host or no
     * MailStore provided by the default mail host
     * @see SK.almevik.dwarf.mail.store.MailStore
     */
    public void init(Server parent) throws ServiceException {

        // Only the default host's MailStore is required here; its UserStore and ACLStore may be
        // absent.
        if (defaultHost == null) {
            throw new ServiceException("No default mail host found");
        }
        if (defaultHost.getMailStore() == null) {
            throw new ServiceException("No MailStore provided by the default mail host");
        }

        super.init(parent);
    }

    /**
     * @return Instance of MailHost, or <code>null</code> if not found
     * @see SK.almevik.dwarf.mail.MailHost
     */
    public MailHost getMailHost(String id) {
        // The ID is only lower-cased, not trimmed, so it must match a key exactly apart from case.
        return (MailHost)hosts.get(id.toLowerCase());
    }

    /**
     * @return Instance of MailHost matching the domain part of the user.
     * If the user has no domain part then the default host is returned.
     * @throws MailException if mail host is not found
     * @see SK.almevik.dwarf.mail.MailHost
     */
    public MailHost getMailHostByUser(String user) throws MailException {

        MailHost host = defaultHost;
        // The domain is everything after the first '@': "u@D1" looks up "d1". A domain with no
        // registered host throws rather than falling back to the default host.
        int p = user.indexOf('@');

        if (p > -1) {
            host = getMailHost(user.substring(p + 1));
        }
        if (host == null) {
            throw new MailException("No mail host found for \"" + user + "\"");
        }
        return host;
    }

    /**
     * @return Instance of MailStore which contains user's Mailboxes
     * @see SK.almevik.dwarf.mail.store.MailStore
     */
    public MailStore getMailStore(String user) throws MailException {

        // A host without its own store borrows the default host's store.
        MailStore store = getMailHostByUser(user).getMailStore();

        if (store == null) {
            store = defaultHost.getMailStore();
        }
        return store;
    }

    /**
     * @return Instance of UserStore to check user's authentications
     * @see SK.almevik.dwarf.mail.store.UserStore
     */
    public UserStore getUserStore(String user) throws MailException {

        // The result may still be null, since init checks only the default host's MailStore; the
        // same holds for getACLStore.
        UserStore store = getMailHostByUser(user).getUserStore();

        if (store == null) {
            store = defaultHost.getUserStore();
        }
        return store;
    }

    /**
     * @return Instance of ACLStore which contains permisions of each Mailbox
     * @see SK.almevik.dwarf.mail.store.ACLStore
     */
    public ACLStore getACLStore(String user) throws MailException {

        ACLStore store = getMailHostByUser(user).getACLStore();

        if (store == null) {
            store = defaultHost.getACLStore();
        }
        return store;
    }
}
