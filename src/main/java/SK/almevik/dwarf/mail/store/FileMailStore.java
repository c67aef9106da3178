package SK.almevik.dwarf.mail.store;

import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.event.MailEvent;
import SK.almevik.dwarf.mail.store.event.MailEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * File-backed mail store implementation.
 */
public class FileMailStore extends GenericFileStore implements MailStore {
    /**
     * Static, so every FileMailStore instance shares one listener list. A listener receives events
     * dispatched by any store.
     */
    private static List listeners = new ArrayList();
    private boolean sharedAccess = true;
    /**
     * Message read operation preload limit.
     */
    private int preloadLimit;

    /**
     * Configuration: username for shared access
     */
    private String sharedUser;

    /**
     * Configuration: prefix for shared folders
     */
    private static String sharedPrefix;

    /**
     * Creates a new file mail store service.
     *
     * @param name service name
     */
    public FileMailStore(String name) {
        super(name);
    }

    public void setSharedAccess(boolean enable) {
        sharedAccess = enable;
    }

    /**
     * Sets the message read operation preload limit.
     */
    public void setPreloadLimit(int limit) {
        preloadLimit = limit;
    }

    /**
     * Sets the shared user option.
     * See private property <code>sharedUser</code> for more info.
     *
     */
    public void setSharedUser(String user) {
        sharedUser = user;
    }

    /**
     * Sets the shared prefix string.
     * See private property <code>sharedPrefix</code> for more info.
     *
     */
    public void setSharedPrefix(String prefix) {
        // sharedPrefix is static, so this setting applies to all FileMailStore instances.
        sharedPrefix = prefix;
    }

    public MailFolder getDefaultFolder(String user)
            throws MailException {
        // getUserDirectory may create the user directory, or throw when autoCreate is off.
        return new FileMailFolder(user, this, null, getUserDirectory(user));
    }

    /**
     * Returns shared mail folder. This operation returns the default folder
     * of the configured shared user, marked as shared.
     *
     * @return shared mail folder or <code>null</code> if no shared user is
     *         configured
     *
     * @throws MailException
     */
    public MailFolder getSharedDefaultFolder() throws MailException {
        FileMailFolder folder = null;
        // An empty name counts as "not configured", the same as null.
        if (sharedUser != null && sharedUser.length() > 0) {
            folder = (FileMailFolder)getDefaultFolder(sharedUser);
            folder.setShared();
        }
        return folder;
    }

    public void addMailEventListener(MailEventListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeMailEventListener(MailEventListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    public final void dispatchMailEvent(MailEvent e) {
        synchronized (listeners) {
            // Listeners are called in registration order while holding the list lock, so add and
            // remove calls from other threads wait for the dispatch to finish; a listener that
            // removes itself meanwhile still gets this event. A MailException from one listener
            // is logged and the rest still run. Other exceptions propagate.
            Object[] current = listeners.toArray();
            for (int i = 0, n = current.length; i < n; i++) {
                try {
                    ((MailEventListener)current[i]).handleMailEvent(e);
                } catch (MailException me) {
                    log(Service.LOG_ERROR, "Error while dispatching " +
                            "mail event", me);
                }
            }
        }
    }

    protected boolean getSharedAccess() {
        return sharedAccess;
    }

    protected int getPreloadLimit() {
        return preloadLimit;
    }

    protected String getSharedPrefix() {
        return sharedPrefix;
    }
}
