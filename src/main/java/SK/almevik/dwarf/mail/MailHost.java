package SK.almevik.dwarf.mail;

import SK.almevik.dwarf.GenericServer;
import SK.almevik.dwarf.IllegalServiceClassException;
import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.store.ACLStore;
import SK.almevik.dwarf.mail.store.MailStore;
import SK.almevik.dwarf.mail.store.UserStore;

/**
 * MailHost represents one logical host in MailServer.
 * Mapping from input username (e.g. u@d) to logical host
 * is done via <i>id</i> property (e.g. d1,d2,d3,...).
 */
public class MailHost extends GenericServer {

    protected String hostId;

    /**
     * Enabled by default, so mapVirtualUser drops the domain unless setStripDomain(false) is
     * called.
     */
    protected boolean stripDomain = true;

    protected MailStore mailStore;

    protected UserStore userStore;

    protected ACLStore aclStore;

    /**
     * Creates new MailHost with a specified name and without
     * <i>id</i> property.
     * @param name service name
     */
    public MailHost(String name) {
        super(name);
    }

    /**
     * Sets logical ID of mail host. If no ID specified
     * then MailServer's getMailHost{ByUser} won't find this host.
     * @param id id of host
     */
    public void setHostId(String id) {
        this.hostId = id;
    }

    /**
     * If enabled then the domain part is stripped from each
     * input username by {@link #mapVirtualUser(String)}.
     * @param enable strip domain (<i>username</i>@<i>domain</i> -> <i>username</i>)
     */
    public void setStripDomain(boolean enable) {
        this.stripDomain = enable;
    }

    /**
     * Returns logical ID of mail host.
     */
    public String getHostId() {
        return hostId;
    }

    /**
     * Returns currently associated instance of <code>MailStore</code>.
     * @see SK.almevik.dwarf.mail.store.MailStore
     */
    public MailStore getMailStore() {
        return mailStore;
    }

    /**
     * Returns currently associated instance of <code>UserStore</code>.
     * @see SK.almevik.dwarf.mail.store.UserStore
     */
    public UserStore getUserStore() {
        return userStore; 
    }

    /**
     * Returns currently associated instance of <code>ACLStore</code>.
     * @see SK.almevik.dwarf.mail.store.ACLStore
     */
    public ACLStore getACLStore() {
        return aclStore;
    }

    /**
     * {@inheritDoc}
     * Container of Mail Stores (MailStore or UserStore or ACLStore).
     * @see SK.almevik.dwarf.mail.store.MailStore
     * @see SK.almevik.dwarf.mail.store.UserStore
     * @see SK.almevik.dwarf.mail.store.ACLStore
     */
    public void addService(Service service) throws ServiceException {
        // The parent registers the service first. Each service fills at most one slot, tested in
        // the order MailStore, UserStore, ACLStore, so a service of several kinds is kept only as
        // the first; a later store of the same kind replaces the earlier one.
        super.addService(service);
        if (service instanceof MailStore) {
            mailStore = (MailStore)service;
        }
        else if (service instanceof UserStore) {
            userStore = (UserStore)service;
        }
        else if (service instanceof ACLStore) {
            aclStore = (ACLStore)service;
        }
    }

    /**
     * {@inheritDoc}
     * @param parent associated instance of MailServer
     * @throws ServiceException if parent is not an instance of
     *      <code>MailServer</code> or this host does not have ID
     * @see SK.almevik.dwarf.mail.MailServer
     */
    public void init(Server parent) throws ServiceException {

        // Both checks run before super.init, so a host with the wrong parent or no ID is never
        // initialized.
        if (!(parent instanceof MailServer)) {
            throw new IllegalServiceClassException(MailServer.class);
        }
        if (hostId == null) {
            throw new ServiceException("Null hostId");
        }

        super.init(parent);
    }

    public String mapVirtualUser(String user) throws MailException {
        if (stripDomain) {
            return stripDomain(user);
        }
        return user;
    }

    /**
     * Cuts at the first '@': "joe@d1" gives "joe", "a@b@c" gives "a". A name without '@' is
     * returned unchanged.
     */
    public static String stripDomain(String user) {
        int p = user.indexOf('@');
        if (p > -1) {
            return user.substring(0, p);
        }
        return user;
    }
}
