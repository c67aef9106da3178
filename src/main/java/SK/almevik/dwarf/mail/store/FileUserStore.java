/*
 * Keeps per-user settings as files in each user's directory from GenericFileStore. The forward
 * list is read as plain text lines and the auto-reply as a raw byte stream. Subscribed mailbox
 * names are a serialized Set read and rewritten under a file lock. Web mail options are a
 * serialized Options object read and written without locking. Each method resolves the directory
 * through getUserDirectory, so a missing user directory is created or rejected according to the
 * store's autoCreate setting.
 */
package SK.almevik.dwarf.mail.store;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.web.Options;
import SK.almevik.dwarf.utils.io.SafeLineReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * File-backed user store implementation.
 */
public class FileUserStore extends GenericFileStore implements UserStore {
    private static final String FORWARD_FILE = ".forward";
    private static final String AUTOREPLY_FILE = ".autoreply";
    private static final String SUBSCRIBE_FILE = ".imapsub";
    private static final String OPTIONS_FILE = ".webmail";

    /**
     * Shared empty result returned whenever no forward file exists.
     */
    private static final String[] NO_FORWARDS = new String[0];

    /**
     * Creates a new file user store service.
     *
     * @param name service name
     */
    public FileUserStore(String name) {
        super(name);
    }

    public String[] getForwardAddress(String user) throws MailException {
        File dir = getUserDirectory(user);
        File f = new File(dir, FORWARD_FILE);

        // A missing file or a directory with that name yields no forwards rather than an error.
        if (f.isFile()) {
            SafeLineReader in = null;
            try {
                // Use a buffer no larger than the file
                int bufSize = 4096;
                long len = f.length();
                // For a non-empty file shorter than 4096 bytes the buffer matches the file size,
                // e.g. a 120-byte file gets a 120-byte buffer; an empty file keeps 4096.
                if (len > 0 && len < bufSize) {
                    bufSize = (int)len;
                }
                in = new SafeLineReader(new BufferedReader(
                        new FileReader(f), bufSize));

                List list = new ArrayList(1);
                String line;
                while ((line = in.readLine()) != null) {
                    // Each line becomes one forward entry as read, so an empty file returns an
                    // empty array.
                    list.add(line);
                }
                return (String[])list.toArray(new String[list.size()]);
            } catch (IOException ioe) {
                throw new MailException("Error while reading .forward file",
                        ioe);
            } finally {
                try {
                    in.close();
                } catch (Exception e) { }
            }
        }
        return NO_FORWARDS;
    }

    public InputStream getAutoReply(String user) throws IOException,
            MailException {
        File dir = getUserDirectory(user);
        File f = new File(dir, AUTOREPLY_FILE);

        if (f.isFile()) {
            // The caller owns the returned stream and must close it; null means no auto-reply is
            // configured.
            return new FileInputStream(f);
        }
        return null;
    }

    public boolean hasSubscribed(String user, String mailbox)
            throws MailException {
        // Lock failure is reported as an exception rather than a false answer.
        if (!lock(user, SUBSCRIBE_FILE)) {
            throw new MailException("Unable to acquire lock for: " + user);
        }
        try {
            Set subscriptions = (Set)readObject(user, SUBSCRIBE_FILE);
            // A missing subscription file reads as null and means nothing is subscribed.
            if (subscriptions == null || subscriptions.isEmpty()) {
                return false;
            }
            return subscriptions.contains(mailbox);
        } finally {
            // Released in finally so a read error does not leave the subscription file locked.
            unlock(user, SUBSCRIBE_FILE);
        }
    }

    public void subscribe(String user, String mailbox)
            throws MailException {
        if (!lock(user, SUBSCRIBE_FILE)) {
            throw new MailException("Unable to acquire lock for: " + user);
        }
        try {
            // Read-modify-write under the same lock keeps concurrent subscribe and unsubscribe
            // calls from losing each other's changes.
            Set subscriptions = (Set)readObject(user, SUBSCRIBE_FILE);
            if (subscriptions == null) {
                subscriptions = new HashSet();
            }
            // Subscribing twice leaves the set unchanged but still rewrites the file.
            subscriptions.add(mailbox);
            storeObject(user, SUBSCRIBE_FILE, subscriptions);
        } finally {
            unlock(user, SUBSCRIBE_FILE);
        }
    }

    public void unsubscribe(String user, String mailbox)
            throws MailException {
        if (!lock(user, SUBSCRIBE_FILE)) {
            throw new MailException("Unable to acquire lock for: " + user);
        }
        try {
            Set subscriptions = (Set)readObject(user, SUBSCRIBE_FILE);
            if (subscriptions == null) {
                // No file means nothing to remove, so nothing is written.
                return;
            }
            subscriptions.remove(mailbox);
            storeObject(user, SUBSCRIBE_FILE, subscriptions);
        } finally {
            unlock(user, SUBSCRIBE_FILE);
        }
    }

    /**
     * Returns the web mail options stored for given user.
     *
     *
     * @return set of associated options
     *
     * @throws MailException
     *
     * @see #storeOptions(String, Options)
     */
    public Options readOptions(String user) throws MailException {
        // Returns null if the user has no options file; no lock is taken.
        return (Options)readObject(user, OPTIONS_FILE);
    }

    /**
     * Stores given options for specified user.
     *
     *
     * @param options set of options
     *
     * @throws MailException
     *
     * @see #readOptions(String)
     */
    public void storeOptions(String user, Options options)
            throws MailException {
        // Goes through storeObject, so the previous options file is kept as a backup when backups
        // are enabled.
        storeObject(user, OPTIONS_FILE, options);
    }
}
