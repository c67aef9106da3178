/*
 * Represents one stored mail message backed by a single file, plus a companion flag file whose
 * byte length encodes the message's flag bitmask. The constructor parses the file name: an
 * optional ",suffix" carries initial flags (numeric or letter codes), which are moved into the
 * flag file while the suffix is stripped from the name; the text after the last '#' is the UID and
 * the digits before the first '_' are the internal date. Flags are loaded lazily from the flag
 * file on first query and written back on each change. Content is read through one lazily created
 * FileSource, which both raw streams and the MIME part share. Once setExpunged is called, most
 * accessors throw.
 */
package SK.almevik.dwarf.mail.store;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.mime.FileSource;
import SK.almevik.dwarf.mail.mime.MimePart;
import SK.almevik.dwarf.mail.mime.StreamMimePart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class FileMailMessage extends MailMessage {
    private File file;
    private int preloadLimit;

    private FileSource source;
    private MimePart part;

    private String msgid;
    private long uid;
    private int number;
    /**
     * -1 means not yet loaded; isSet and getFlags then read the length of the flag file to fill it
     * in.
     */
    private int flags = -1;

    private boolean expunged;

    /**
     * Creates a new mailbox message constructed from the specified file. This
     * constructor will reject any files that do not exist.
     *
     * @param f message file
     *
     * @throws MailException
     */
    public FileMailMessage(FileMailFolder folder, File f, int plimit)
            throws MailException {
        super(folder);
        if (!f.exists()) {
            throw new MailException("File does not exist: " + f);
        }

        file = f;
        preloadLimit = plimit;
        msgid = f.getName();

        // A trailing ",suffix" holds flags from delivery, e.g. "1000_x#42,RS" gives R=2 and S=32,
        // so flags=34, msgid "1000_x#42" and uid 42.
        int i = msgid.lastIndexOf(',');
        if (i != -1) {
            String t = msgid.substring(i + 1);
            try {
                // A numeric suffix is taken as the bitmask itself; otherwise each character is
                // mapped through fchar2int, and an unknown letter throws IllegalArgumentException.
                flags = Integer.parseInt(t);
            } catch (NumberFormatException nfe) {
                flags = getFlagInt(t);
            }
            msgid = msgid.substring(0, i);

            f = new File(f.getParentFile(), msgid);
            // A failed rename is tolerated when the original file is already gone, so the message
            // then points at the stripped name.
            if (!file.renameTo(f) && file.exists()) {
                throw new MailException("Error while renaming file: " + file);
            }
            file = f;

            // The parsed flags now live only in the flag file; this requires the folder passed to
            // super to supply a flag directory.
            writeFlags();
        }
        i = msgid.lastIndexOf('#');
        // With no '#' in the name, lastIndexOf gives -1 and the whole name must parse as a long,
        // else NumberFormatException escapes.
        uid = Long.parseLong(msgid.substring(i + 1));
    }

    protected FileMailMessage(FileMailFolder folder) {
        super(folder);
    }

    public long getUID() {
        return uid;
    }

    public int getNumber() {
        // Stays 0 until the folder assigns a sequence number through setNumber.
        return number;
    }

    public long getSize() throws MailException {
        checkExpunged();
        return file.length();
    }

    public long getInternalDate() throws MailException {
        checkExpunged();

        // The internal date is the decimal prefix before the first '_', e.g. 1000 for "1000_x#42";
        // a name without '_' makes substring throw.
        return Long.parseLong(msgid.substring(0, msgid.indexOf('_')));
    }

    public boolean isExpunged() {
        return expunged;
    }

    public boolean isSet(MailFlag flag) throws MailException {
        checkExpunged();
        if (flags == -1) {
            readFlags();
        }
        // Tests the one bit that flag2int assigns to the flag, e.g. SEEN checks bit 32.
        return ((flags & flag2int(flag)) != 0);
    }

    public void setFlag(MailFlag flag, boolean value) throws MailException {
        if (flag == MailFlag.RECENT) {
            // Only the package-level setMailFlag can change RECENT.
            throw new MailException("\\Recent flag may not be changed");
        }
        setMailFlag(flag, value);
    }

    public InputStream getInputStream() throws IOException, MailException {
        checkExpunged();
        if (source == null) {
            source = new FileSource(file, preloadLimit);
        }
        // Each call returns a fresh stream over the whole file; the source is shared with
        // getMimePart.
        return source.newStream(0, source.getSize());
    }

    public MimePart getMimePart() throws MailException {
        checkExpunged();
        if (part == null) {
            if (source == null) {
                try {
                    source = new FileSource(file, preloadLimit);
                } catch (IOException ioe) {
                    throw new MailException("Stream source error", ioe);
                }
            }
            part = new StreamMimePart(source);
        }
        return part;
    }

    public Set getFlags() throws MailException {
        checkExpunged();
        if (flags == -1) {
            readFlags();
        }

        // The bit values below match flag2int, so each set bit becomes one MailFlag.
        Set set = new HashSet(6);
        if ((flags & 1) != 0) {
            set.add(MailFlag.RECENT);
        }
        if ((flags & 2) != 0) {
            set.add(MailFlag.ANSWERED);
        }
        if ((flags & 4) != 0) {
            set.add(MailFlag.DELETED);
        }
        if ((flags & 8) != 0) {
            set.add(MailFlag.FLAGGED);
        }
        if ((flags & 16) != 0) {
            set.add(MailFlag.DRAFT);
        }
        if ((flags & 32) != 0) {
            set.add(MailFlag.SEEN);
        }
        return set;
    }

    public String toString() {
        return msgid;
    }

    protected int getPreloadLimit() {
        return preloadLimit;
    }

    protected FileMailMessage newInstance(FileMailFolder folder)
            throws MailException {
        // Rebuilds the message from its current, already stripped file name, so no rename happens
        // again and flags are reloaded lazily from the flag file.
        return new FileMailMessage(folder, file, preloadLimit);
    }

    protected File getFile() throws MailException {
        return file;
    }

    protected File getFlagFile() throws MailException {
        // The flag file sits in the folder's flag directory under the same name as the message.
        return new File(((FileMailFolder)folder).getFlagDir(), msgid);
    }

    protected void setNumber(int number) {
        this.number = number;
    }

    protected void setExpunged() {
        expunged = true;
    }

    protected void setMailFlag(MailFlag flag, boolean value)
            throws MailException {
        checkExpunged();
        // isSet also loads flags on first use, so the mask below is never modified while still -1.
        if (isSet(flag) != value) {
            if (value) {
                flags |= flag2int(flag);
            } else {
                flags &= ~flag2int(flag);
            }
            // In a read-only folder changes stay in memory only, except turning RECENT on, which
            // is still persisted.
            if (!folder.isReadOnly() || (flag == MailFlag.RECENT && value)) {
                writeFlags();
            }
        }
    }

    /**
     * Each element must be a MailFlag or the cast fails; an empty set gives 0.
     */
    static int getFlagInt(Set flags) {
        int flg = 0;
        for (Iterator it = flags.iterator(); it.hasNext(); ) {
            flg |= flag2int((MailFlag)it.next());
        }
        return flg;
    }

    private void readFlags() throws MailException {
        // Flags are stored as the length of the flag file
        flags = (int)getFlagFile().length();
    }

    private void writeFlags() throws MailException {
        try {
            RandomAccessFile raf = new RandomAccessFile(getFlagFile(), "rw");
            try {
                // Truncates or extends the file so its length equals the bitmask; content is
                // irrelevant.
                raf.setLength(flags);
            } finally {
                raf.close();
            }
        } catch (IOException ioe) {
            throw new MailException("Error while updating message flags", ioe);
        }
    }

    /**
     * Guards content, size, date and flag access; getUID, getNumber, isExpunged and toString still
     * work after expunge.
     */
    private void checkExpunged() throws MailException {
        if (expunged) {
            throw new MailException("Illegal operation on expunged message");
        }
    }

    private int getFlagInt(String flags) {
        int flg = 0;
        int n = flags.length();

        for (int i = 0; i < n; i++) {
            flg |= fchar2int(flags.charAt(i));
        }
        return flg;
    }

    private static int flag2int(MailFlag flag) {
        if (flag == MailFlag.RECENT) {
            return 1 ;
        } else if (flag == MailFlag.ANSWERED) {
            return 2;
        } else if (flag == MailFlag.DELETED) {
            return 4;
        } else if (flag == MailFlag.FLAGGED) {
            return 8;
        } else if (flag == MailFlag.DRAFT) {
            return 16;
        } else if (flag == MailFlag.SEEN) {
            return 32;
        }
        throw new IllegalArgumentException("Invalid flag:" + flag);
    }

    private static int fchar2int(char c) {
        // Letters are case-insensitive and map to the same bits as flag2int: N=RECENT, R=ANSWERED,
        // T=DELETED, F=FLAGGED, D=DRAFT, S=SEEN.
        switch (Character.toUpperCase(c)) {
            case 'N':
                return 1;
            case 'R':
                return 2;
            case 'T':
                return 4;
            case 'F':
                return 8;
            case 'D':
                return 16;
            case 'S':
                return 32;
            default :
                throw new IllegalArgumentException("Invalid flag: " + c);
        }
    }

    private static char flag2char(MailFlag flag) {
        if (flag == MailFlag.RECENT) {
            return 'N';
        } else if (flag == MailFlag.ANSWERED) {
            return 'R';
        } else if (flag == MailFlag.DELETED) {
            return 'T';
        } else if (flag == MailFlag.FLAGGED) {
            return 'F';
        } else if (flag == MailFlag.DRAFT) {
            return 'D';
        } else if (flag == MailFlag.SEEN) {
            return 'S';
        }
        throw new IllegalArgumentException("Invalid flag:" + flag); 
    }

    private static MailFlag char2flag(char c) {
        switch (Character.toUpperCase(c)) {
            case 'N':
                return MailFlag.RECENT;
            case 'R':
                return MailFlag.ANSWERED;
            case 'T':
                return MailFlag.DELETED;
            case 'F':
                return MailFlag.FLAGGED;
            case 'D':
                return MailFlag.DRAFT;
            case 'S':
                return MailFlag.SEEN;
            default :
                throw new IllegalArgumentException("Invalid flag: " + c);
        }
    }
}
