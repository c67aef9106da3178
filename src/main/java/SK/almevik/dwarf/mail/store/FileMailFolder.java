package SK.almevik.dwarf.mail.store;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.event.FolderEvent;
import SK.almevik.dwarf.mail.store.event.MailEvent;
import SK.almevik.dwarf.mail.store.event.MessageCountEvent;
import SK.almevik.dwarf.utils.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A folder kept as a directory. The default folder is the user's directory and its subfolders are
 * the subdirectories whose names hold no '.', the separator of full names ("INBOX.Sent"). A
 * message is one file named <code>&lt;internal date&gt;_&lt;unique&gt;#&lt;uid&gt;</code>, its flags
 * the length of the file of the same name in the flag directory (see FileMailMessage). UID
 * validity and next UID are kept in the UID file. Names starting with '.' are the folder's own.
 */
class FileMailFolder extends MailFolder {
    private static final String FLAG_DIR = ".flags";
    private static final String UID_FILE = ".uid";
    private static final char SEPARATOR = '.';

    /**
     * The flag suffix FileMailMessage takes in: a decimal bitmask or flag letters.
     */
    private static final Pattern FLAGS_SUFFIX =
            Pattern.compile(",([0-9]{1,2}|[NRTFDSnrtfds]+)$");
    private static final Pattern MESSAGE_NAME =
            Pattern.compile("[0-9]{1,18}_[^#,]*#([0-9]{1,18})");
    private static final MailMessage[] NO_MESSAGES = new MailMessage[0];

    private File dir;
    private String name;
    private boolean dispatching = true;
    private boolean opened;
    private int mode;
    /**
     * Ascending UIDs; expunged messages keep their slot until expunge(). Returned as is, so that
     * SyncFileMailFolder can wrap its entries in place.
     */
    private MailMessage[] messages;
    /**
     * Messages before this index were loaded at open or returned by getNewMessages.
     */
    private int reported;

    /**
     * Creates the folder kept in the given directory; with no parent it is the default folder.
     */
    FileMailFolder(String user, MailStore store, MailFolder parent, File dir) {
        super(user, store, parent);
        this.dir = dir;
        name = (parent == null ? "" : dir.getName());
    }

    /**
     * For SyncFileMailFolder, which keeps its state in the folder it wraps.
     */
    protected FileMailFolder(String user, MailStore store, MailFolder parent) {
        super(user, store, parent);
    }

    public String getName() {
        return name;
    }

    /**
     * The default folder's name is empty (or the shared prefix), so its children's full names are
     * their names.
     */
    public String getFullName() {
        if (parent == null || parent.getFullName().length() == 0) {
            return name;
        }
        return parent.getFullName() + SEPARATOR + name;
    }

    public char getSeparator() {
        return SEPARATOR;
    }

    public boolean exists() {
        return dir.isDirectory();
    }

    /**
     * Creates the directory with any missing parents, its flag directory and UID file.
     */
    public void create() throws MailException {
        if (exists()) {
            throw new MailException("Folder already exists: " + getFullName());
        }
        if (!dir.mkdirs()) {
            throw new MailException("Error while creating folder: " + getFullName());
        }
        getFlagDir().mkdir();
        readUIDs();
        fire(new FolderEvent(this, user, FolderEvent.CREATED));
    }

    public long getNextUID() throws MailException {
        return readUIDs()[1];
    }

    public long getUIDValidity() throws MailException {
        return readUIDs()[0];
    }

    /**
     * A folder whose directory is not writable comes up read-only whatever the mode asked for.
     */
    public void open(int mode) throws MailException {
        if (opened) {
            throw new MailException("Folder is open already");
        }
        checkFolder();
        if (mode != READ_ONLY && mode != READ_WRITE) {
            throw new MailException("Invalid mode");
        }
        getFlagDir().mkdir();
        this.mode = (dir.canWrite() ? mode : READ_ONLY);
        messages = NO_MESSAGES;
        opened = true;
        try {
            scan();
        } catch (MailException e) {
            opened = false;
            messages = null;
            throw e;
        }
        reported = messages.length;
        fire(new FolderEvent(this, user, FolderEvent.OPENED));
    }

    public int getMode() throws MailException {
        checkOpen();
        return mode;
    }

    public boolean isOpen() throws MailException {
        return opened;
    }

    /**
     * name is a full name. Missing parents of the new place are created; an open folder may not be
     * renamed.
     */
    public void renameTo(String name) throws MailException {
        checkFolder();
        if (opened) {
            throw new MailException("Folder is open");
        }
        MailFolder root = this;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        FileMailFolder to = (FileMailFolder)root.getFolder(name);
        if (to.exists()) {
            throw new MailException("Folder already exists: " + name);
        }
        to.getDir().getParentFile().mkdirs();
        if (!dir.renameTo(to.getDir())) {
            throw new MailException("Error while renaming folder: " + getFullName());
        }
        String oldName = getFullName();
        dir = to.getDir();
        this.name = to.getName();
        parent = to.getParent();
        fire(new FolderEvent(this, user, FolderEvent.RENAMED, oldName));
    }

    /**
     * Deletes the folder with its messages and subfolders.
     */
    public void delete() throws MailException {
        checkFolder();
        FileUtils.deleteDirectory(dir, true);
        if (exists()) {
            throw new MailException("Error while deleting folder: " + getFullName());
        }
        fire(new FolderEvent(this, user, FolderEvent.DELETED));
    }

    /**
     * Clearing \Recent is written only in a read-write folder.
     */
    public void close(boolean clearRecent) throws MailException {
        checkOpen();
        try {
            if (clearRecent && mode == READ_WRITE) {
                for (int i = 0; i < messages.length; i++) {
                    if (!messages[i].isExpunged()) {
                        ((FileMailMessage)messages[i]).setMailFlag(MailFlag.RECENT, false);
                    }
                }
            }
        } finally {
            opened = false;
            messages = null;
        }
        fire(new FolderEvent(this, user, FolderEvent.CLOSED));
    }

    public MailMessage[] getMessages() throws MailException {
        checkOpen();
        return messages;
    }

    /**
     * Reads the directory again and returns the messages that came since open or the last call.
     */
    public MailMessage[] getNewMessages() throws MailException {
        checkOpen();
        scan();
        MailMessage[] msgs = new MailMessage[messages.length - reported];
        System.arraycopy(messages, reported, msgs, 0, msgs.length);
        reported = messages.length;
        if (msgs.length > 0) {
            fire(new MessageCountEvent(this, user, MessageCountEvent.ADDED, msgs));
        }
        return msgs;
    }

    /**
     * The copy keeps the internal date and flags and is \Recent in this folder.
     */
    public void copyMessage(MailMessage msg) throws IOException, MailException {
        Set flags = msg.getFlags();
        flags.add(MailFlag.RECENT);
        InputStream in = msg.getInputStream();
        try {
            addMessage(msg.getInternalDate(), flags, in);
        } finally {
            in.close();
        }
    }

    /**
     * The message gets the next UID and exactly the given flags (none when null or empty: then the
     * first folder that reads it marks it \Recent). It is written under a hidden name and moved in
     * with its flags as a ",flags" suffix, which FileMailMessage takes in. An open folder sees it
     * at its next getNewMessages.
     */
    public void addMessage(long date, Set flags, InputStream in) throws IOException,
            MailException {
        if (!exists()) {
            throw new MailException("Folder does not exist: " + getFullName());
        }
        getFlagDir().mkdir();
        File tmp = File.createTempFile(".new", null, dir);
        try {
            FileUtils.copyInputStream(in, tmp);
            int flg = (flags == null ? 0 : FileMailMessage.getFlagInt(flags));
            lock();
            try {
                long[] uids = readUIDs();
                String msgid = date + "_" + unique() + "#" + uids[1]++;
                writeUIDs(uids);
                if (!tmp.renameTo(new File(dir, flg != 0 ? msgid + "," + flg : msgid))) {
                    throw new MailException("Error while storing message: " + tmp);
                }
            } finally {
                unlock();
            }
        } finally {
            tmp.delete();
        }
    }

    /**
     * Removes the files of the messages flagged \Deleted, drops them and those expunged elsewhere
     * from the list and numbers the rest again. The removed messages keep their old numbers.
     */
    public MailMessage[] expunge() throws MailException {
        checkOpen();
        if (mode == READ_ONLY) {
            throw new MailException("Folder is read-only");
        }
        List kept = new ArrayList(messages.length);
        List gone = new ArrayList();
        int before = 0;
        for (int i = 0; i < messages.length; i++) {
            FileMailMessage msg = (FileMailMessage)messages[i];
            if (!msg.isExpunged() && !msg.isSet(MailFlag.DELETED)) {
                kept.add(msg);
                continue;
            }
            if (!msg.isExpunged()) {
                if (!msg.getFile().delete() && msg.getFile().exists()) {
                    throw new MailException("Error while deleting message: " + msg);
                }
                msg.getFlagFile().delete();
                msg.setExpunged();
            }
            gone.add(msg);
            if (i < reported) {
                before++;
            }
        }
        reported -= before;
        messages = NO_MESSAGES;
        append(kept);
        MailMessage[] msgs = (MailMessage[])gone.toArray(NO_MESSAGES);
        if (msgs.length > 0) {
            fire(new MessageCountEvent(this, user, MessageCountEvent.REMOVED, msgs));
        }
        return msgs;
    }

    /**
     * name is relative to this folder, its parts separated by '.'. INBOX is found in any case. On
     * the user's default folder the shared prefix leads to the shared user's folders.
     */
    public MailFolder getFolder(String name) throws MailException {
        String[] names = name.split("\\.", -1);
        FileMailStore fs = (FileMailStore)store;
        String prefix = fs.getSharedPrefix();
        if (getFullName().length() == 0 && fs.getSharedAccess() && names[0].equals(prefix)) {
            MailFolder shared = fs.getSharedDefaultFolder();
            if (shared != null) {
                return (names.length == 1 ? shared
                        : shared.getFolder(name.substring(prefix.length() + 1)));
            }
        }
        FileMailFolder folder = this;
        for (int i = 0; i < names.length; i++) {
            String n = names[i];
            if (n.length() == 0 || n.indexOf('/') != -1 || n.indexOf(File.separatorChar) != -1) {
                throw new MailException("Invalid folder name: " + name);
            }
            if (folder.parent == null && n.equalsIgnoreCase(INBOX)) {
                n = INBOX;
            }
            folder = new FileMailFolder(user, store, folder, new File(folder.dir, n));
        }
        return folder;
    }

    /**
     * The pattern is matched against names relative to this folder: '*' matches anything, '%'
     * anything but the separator. The user's default folder lists the shared folders too, under
     * the shared prefix (the shared root itself is not listed).
     */
    public MailFolder[] listFolders(String pattern) throws MailException {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*') {
                sb.append(".*");
            } else if (c == '%') {
                sb.append("[^.]*");
            } else if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                sb.append('\\').append(c);
            }
        }
        Pattern p = Pattern.compile(sb.toString());
        List list = new ArrayList();
        collect(this, "", p, pattern.indexOf('*') != -1 ? Integer.MAX_VALUE
                : pattern.split("\\.", -1).length, list);

        FileMailStore fs = (FileMailStore)store;
        if (getFullName().length() == 0 && fs.getSharedAccess() && fs.getSharedPrefix() != null) {
            MailFolder shared = fs.getSharedDefaultFolder();
            if (shared != null && !shared.getUser().equals(user)) {
                MailFolder[] folders = shared.listFolders("*");
                for (int i = 0; i < folders.length; i++) {
                    if (p.matcher(folders[i].getFullName()).matches()) {
                        list.add(folders[i]);
                    }
                }
            }
        }
        return (MailFolder[])list.toArray(new MailFolder[list.size()]);
    }

    /**
     * Follows events of another instance of this folder (same user and full name): messages it
     * found are added, messages it expunged are marked expunged here.
     */
    public void handleMailEvent(MailEvent event) throws MailException {
        if (!opened || event.getSource() == this || !(event instanceof MessageCountEvent)
                || !user.equals(event.getUser())
                || !getFullName().equals(event.getSourceFolder().getFullName())) {
            return;
        }
        MailMessage[] msgs = ((MessageCountEvent)event).getMessages();
        if (event.getType() == MessageCountEvent.ADDED) {
            long last = lastUID();
            List added = new ArrayList();
            for (int i = 0; i < msgs.length; i++) {
                if (msgs[i].getUID() > last && !msgs[i].isExpunged()) {
                    added.add(((FileMailMessage)msgs[i]).newInstance(this));
                }
            }
            append(added);
        } else {
            for (int i = 0; i < msgs.length; i++) {
                int j = Arrays.binarySearch(messages, new Long(msgs[i].getUID()));
                if (j >= 0) {
                    ((FileMailMessage)messages[j]).setExpunged();
                }
            }
        }
    }

    /**
     * Makes this default folder the shared one: its name becomes the shared prefix.
     */
    protected void setShared() {
        name = ((FileMailStore)store).getSharedPrefix();
    }

    /**
     * Used by SyncFileMailFolder on the folder it wraps: the view sends the events instead.
     */
    protected void disableDispatching() {
        dispatching = false;
    }

    protected File getDir() {
        return dir;
    }

    protected File getFlagDir() {
        return new File(dir, FLAG_DIR);
    }

    private void fire(MailEvent event) {
        if (dispatching) {
            dispatchMailEvent(event);
        }
    }

    private void checkFolder() throws MailException {
        if (parent == null) {
            throw new MailException("Illegal operation on default folder");
        }
        if (!exists()) {
            throw new MailException("Folder does not exist: " + getFullName());
        }
    }

    private void checkOpen() throws MailException {
        if (!opened) {
            throw new MailException("Folder is not open");
        }
    }

    /**
     * Adds the subfolders of folder down to depth levels whose relative names match, in name
     * order.
     */
    private static void collect(FileMailFolder folder, String prefix, Pattern p, int depth,
            List list) {
        String[] names = folder.dir.list();
        if (names == null) {
            return;
        }
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            File f = new File(folder.dir, names[i]);
            if (names[i].indexOf(SEPARATOR) != -1 || !f.isDirectory()) {
                continue;
            }
            FileMailFolder child = new FileMailFolder(folder.user, folder.store, folder, f);
            String name = prefix + names[i];
            if (p.matcher(name).matches()) {
                list.add(child);
            }
            if (depth > 1) {
                collect(child, name + SEPARATOR, p, depth - 1, list);
            }
        }
    }

    private long lastUID() {
        return (messages.length > 0 ? messages[messages.length - 1].getUID() : 0);
    }

    /**
     * Appends the messages, numbering them after the present ones.
     */
    private void append(List added) {
        if (added.isEmpty()) {
            return;
        }
        MailMessage[] msgs = new MailMessage[messages.length + added.size()];
        System.arraycopy(messages, 0, msgs, 0, messages.length);
        for (int i = messages.length; i < msgs.length; i++) {
            FileMailMessage msg = (FileMailMessage)added.get(i - messages.length);
            msg.setNumber(i + 1);
            msgs[i] = msg;
        }
        messages = msgs;
    }

    /**
     * Reads the directory. Messages whose file is gone are marked expunged. New files named as
     * messages with a UID above the last one are added; any other file is taken in: renamed to a
     * message name with a new UID, keeping a ",flags" suffix. A message with no flag file yet is
     * new to the store and marked \Recent.
     */
    private void scan() throws MailException {
        String[] names = dir.list();
        if (names == null) {
            throw new MailException("Error while reading folder: " + getFullName());
        }
        Arrays.sort(names);
        Set known = new HashSet();
        for (int i = 0; i < messages.length; i++) {
            known.add(messages[i].toString());
        }
        Set present = new HashSet();
        List added = new ArrayList();
        List foreign = new ArrayList();
        long last = lastUID();
        long max = 0;
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            if (names[i].charAt(0) == '.' || f.isDirectory()) {
                continue;
            }
            Matcher m = FLAGS_SUFFIX.matcher(names[i]);
            String base = (m.find() ? names[i].substring(0, m.start()) : names[i]);
            present.add(base);
            if (known.contains(base)) {
                continue;
            }
            m = MESSAGE_NAME.matcher(base);
            if (m.matches() && Long.parseLong(m.group(1)) > last) {
                max = Math.max(max, Long.parseLong(m.group(1)));
                addFile(f, added);
            } else {
                foreign.add(f);
            }
        }
        for (int i = 0; i < messages.length; i++) {
            if (!present.contains(messages[i].toString())) {
                ((FileMailMessage)messages[i]).setExpunged();
            }
        }
        if (!foreign.isEmpty() || max >= getNextUID()) {
            lock();
            try {
                long[] uids = readUIDs();
                uids[1] = Math.max(uids[1], max + 1);
                for (int i = 0; i < foreign.size(); i++) {
                    File f = (File)foreign.get(i);
                    Matcher m = FLAGS_SUFFIX.matcher(f.getName());
                    File to = new File(dir, f.lastModified() + "_" + unique() + "#" + uids[1]
                            + (m.find() ? m.group() : ""));
                    if (f.renameTo(to)) {
                        uids[1]++;
                        addFile(to, added);
                    }
                }
                writeUIDs(uids);
            } finally {
                unlock();
            }
        }
        Collections.sort(added);
        for (int i = 0; i < added.size(); i++) {
            FileMailMessage msg = (FileMailMessage)added.get(i);
            if (!msg.getFlagFile().exists()) {
                msg.setMailFlag(MailFlag.RECENT, true);
            }
        }
        append(added);
    }

    /**
     * A file removed meanwhile by another instance is skipped.
     */
    private void addFile(File f, List added) throws MailException {
        try {
            added.add(new FileMailMessage(this, f, ((FileMailStore)store).getPreloadLimit()));
        } catch (MailException e) {
            if (f.exists()) {
                throw e;
            }
        }
    }

    private static String unique() {
        return Long.toString(System.nanoTime() & Long.MAX_VALUE, 36);
    }

    /**
     * Returns UID validity and next UID. A folder without the file gets one: validity is the
     * current time in seconds, the next UID 1.
     */
    private long[] readUIDs() throws MailException {
        File f = new File(dir, UID_FILE);
        if (!f.exists()) {
            long[] uids = {System.currentTimeMillis() / 1000, 1};
            writeUIDs(uids);
            return uids;
        }
        try {
            BufferedReader in = new BufferedReader(new FileReader(f));
            try {
                String[] s = in.readLine().trim().split(" ");
                return new long[] {Long.parseLong(s[0]), Long.parseLong(s[1])};
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new MailException("Error while reading UID file: " + f, e);
        }
    }

    /**
     * Written aside and renamed over the old file, so readers never see half a file.
     */
    private void writeUIDs(long[] uids) throws MailException {
        File f = new File(dir, UID_FILE);
        File tmp = new File(dir, UID_FILE + ".tmp");
        try {
            Writer out = new FileWriter(tmp);
            out.write(uids[0] + " " + uids[1] + "\n");
            out.close();
        } catch (IOException ioe) {
            throw new MailException("Error while writing UID file: " + f, ioe);
        }
        if (!tmp.renameTo(f)) {
            throw new MailException("Error while writing UID file: " + f);
        }
    }

    /**
     * Guards the UID file while UIDs are given out.
     */
    private void lock() throws MailException {
        try {
            if (!FileUtils.lock(new File(dir, UID_FILE), 4)) {
                throw new MailException("Unable to acquire lock for: " + getFullName());
            }
        } catch (IOException ioe) {
            throw new MailException("Error while locking file", ioe);
        }
    }

    private void unlock() throws MailException {
        try {
            FileUtils.unlock(new File(dir, UID_FILE));
        } catch (IOException ioe) {
            throw new MailException("Error while unlocking file", ioe);
        }
    }
}
