/*
 * Maps user names to per-user directories under a base directory, optionally grouped under a
 * one-character subdirectory. The user directory is created on demand when autoCreate is set. The
 * class also offers serialized object files per user, with an optional "~" backup kept on each
 * write, and file locks via FileUtils. Subclasses build their per-user data on readObject,
 * storeObject, lock and unlock. Every path goes through getUserSubdirectory, which checks the user
 * name before building the path. init requires the base directory to be set first.
 */
package SK.almevik.dwarf.mail.store;

import SK.almevik.dwarf.GenericService;
import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.utils.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic-file-system-backed mail store.
 */
public abstract class GenericFileStore extends GenericService {

    /**
     * Indicates whether a new user directory should be created if none exists.
     */
    protected boolean autoCreate = true;

    /**
     * Indicates whether letter-based user subdirectories should be used.
     */
    protected boolean letterSubdirs = false;

    /**
     * Indicates whether automatic object backups should be used.
     */
    protected boolean backupObjects = true;

    /**
     * Associated user base directory.
     */
    protected File userBaseDir;

    /**
     * Lists only directories whose names do not start with '.', so dot files, plain files and
     * hidden entries are not reported as users.
     */
    private static final FilenameFilter USER_FILTER = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return (name.charAt(0) != '.' && new File(dir, name).isDirectory());
        }
    };

    /**
     * Creates a new file mail store service.
     *
     * @param name service name
     */
    public GenericFileStore(String name) {
        super(name);
    }

    public void setAutoCreate(boolean enable) {
        autoCreate = enable;
    }

    public void setLetterSubdirs(boolean enable) {
        letterSubdirs = enable;
    }

    public void setBackupObjects(boolean enable) {
        backupObjects = enable;
    }

    public void setUserBaseDir(File dir) {
        userBaseDir = dir;
    }

    public void init(Server parent) throws ServiceException {
        if (userBaseDir == null) {
            // setUserBaseDir must be called before init.
            throw new NullPointerException("Null base directory");
        }
        try {
            // Prepares the base directory before the generic service initialization runs.
            FileUtils.prepareDirectory(userBaseDir, false);
        } catch (IOException ioe) {
            throw new ServiceException("Error while initializing user " +
                    "directory", ioe);
        }
        super.init(parent);
    }

    public void create(String user) throws MailException {
        File dir = getUserSubdirectory(user);
        // Only a missing directory is prepared, so creating an existing user is a no-op.
        if (!dir.exists()) {
            try {
                FileUtils.prepareDirectory(dir, false);
            } catch (IOException ioe) {
                throw new MailException("Error while initializing user "
                        + "directory", ioe);
            }
        }
    }

    public boolean exists(String user) throws MailException {
        File dir = getUserSubdirectory(user);
        return dir.exists();
    }

    public void remove(String user) throws MailException {
        // With autoCreate enabled a missing directory is first created and then deleted; without
        // it a missing user throws.
        File dir = getUserDirectory(user);
        FileUtils.deleteDirectory(dir, true);
    }

    public String[] listUsers() throws MailException {
        if (letterSubdirs) {
            List list = new ArrayList();
            // With letter subdirectories users sit one level deeper, e.g. base/a/alice, so each
            // top-level entry is scanned.
            File[] subdirs = userBaseDir.listFiles();
            for (int i = 0; i < subdirs.length; i++) {
                String[] users = subdirs[i].list(USER_FILTER);
                // list returns null for a plain file at the top level, and such entries are
                // skipped.
                for (int j = 0; users != null && j < users.length; j++) {
                    list.add(users[j]);
                }
            }
            return (String[])list.toArray(new String[list.size()]);
        }

        return userBaseDir.list(USER_FILTER);
    }

    /**
     * Unlike getUserSubdirectory, this guarantees an existing directory or throws, depending on
     * autoCreate.
     */
    protected File getUserDirectory(String user) throws MailException {
        File f = getUserSubdirectory(user);
        if (!f.exists()) {
            if (autoCreate) {
                try {
                    FileUtils.prepareDirectory(f, false);
                } catch (IOException ioe) {
                    throw new MailException("Error while initializing user "
                            + "directory", ioe);
                }
            } else {
                throw new MailException("User store not found for \"" + user
                        + "\"");
            }
        }
        return f;
    }

    protected Object readObject(String user, String filename)
            throws MailException {
        File dir = getUserDirectory(user);
        File f = new File(dir, filename);
        if (!f.exists()) {
            // A missing file yields null, which callers treat as no stored object.
            return null;
        }

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(f);
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(fin));
            return in.readObject();
        } catch (Exception e) {
            throw new MailException("Error while reading subscriptions", e);
        } finally {
            try {
                // Closing the file stream also releases the object stream built on it.
                fin.close();
            } catch (Exception e) { }
        }
    }

    protected void storeObject(String user, String filename, Object object)
            throws MailException {
        File dir = getUserDirectory(user);
        File f = new File(dir, filename);

        if (backupObjects) {
            // The backup name appends '~', e.g. ".imapsub" becomes ".imapsub~".
            File backup = new File(dir, filename + '~');
            // The old backup is deleted first; the current file is moved to the backup only if
            // that slot is free, otherwise it is overwritten in place below.
            if (!backup.exists() || backup.delete()) {
                f.renameTo(backup);
            }
        }

        OutputStream out = null;
        try {
            out = new BufferedOutputStream(
                        new FileOutputStream(f));
            ObjectOutputStream objOut = new ObjectOutputStream(out);

            objOut.writeObject(object);
            // Flushes the serialized bytes through the buffered stream before the file is closed.
            objOut.flush();
            objOut.close();
        } catch (IOException ioe) {
            throw new MailException("Error while writing subscriptions", ioe);
        } finally {
            try {
                out.close();
            } catch (Exception e) { }
        }
    }

    /**
     * Attempts to lock the specified user directory or user store file.
     *
     * @param user user name
     * @param filename user store file name, or <code>null</code> for the
     *        user directory
     *
     * @return <code>true</code> if lock was successfully acquired,
     *         <code>false</code> otherwise
     *
     * @throws MailException if an I/O error occurs while acquiring the lock
     */
    protected boolean lock(String user, String filename)
            throws MailException {
        File dir = getUserDirectory(user);
        // A null file name locks the user directory itself.
        File f = (filename != null ? new File(dir, filename) : dir);

        try {
            // FileUtils decides how the lock is taken; a false return is passed on to the caller.
            return FileUtils.lock(f, 4);
        } catch (IOException ioe) {
            throw new MailException("Error while locking file", ioe);
        }
    }

    protected void unlock(String user, String filename) throws MailException {
        File dir = getUserDirectory(user);
        // Must be called with the same user and file name as the matching lock call.
        File f = (filename != null ? new File(dir, filename) : dir);

        try {
            FileUtils.unlock(f);
        } catch (IOException ioe) {
            throw new MailException("Error while unlocking file", ioe);
        }
    }

    private File getUserSubdirectory(String user) throws MailException {
        if (user == null || user.length() == 0) {
            throw new IllegalArgumentException("Null or empty user name");
        }
        // Rejecting ".", ".." and any separator keeps the name to a single path element directly
        // under the base or letter directory.
        if (user.equals(".") || user.equals("..") || user.indexOf('/') != -1
                || user.indexOf(File.separatorChar) != -1) {
            throw new MailException("Invalid user name: " + user);
        }

        String subdir = user;
        if (letterSubdirs) {
            // The first character of the name picks the subdirectory, e.g. "alice" maps to
            // "a/alice".
            subdir = user.charAt(0) + "/" + user;
        }

        File dir = new File(userBaseDir, subdir);
        // A plain file in place of the user directory is an error, not something to overwrite.
        if (dir.isFile()) {
            throw new MailException("Found file instead of directory: " + dir);
        }
        return dir;
    }
}
