package SK.almevik.dwarf.mail.smtp;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.mime.FileSource;
import SK.almevik.dwarf.mail.mime.MimePart;
import SK.almevik.dwarf.mail.mime.StreamMimePart;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A message kept in the spool directory: its content in <i>id</i><tt>.msg</tt>, its envelope
 * (this object serialized) in <i>id</i><tt>.env</tt> and its recipients in
 * <i>id</i><tt>.rcp</tt>, which is rewritten after each queue run.
 */
public class FileSMTPMessage extends SMTPMessage {

    /**
     * Fixed so that spooled messages stay readable after changes to this class.
     */
    private static final long serialVersionUID = 5520371870144630L;

    private transient File dir;

    private transient boolean stored;

    /**
     * Creates a new message to be spooled in the given directory.
     */
    FileSMTPMessage(File dir) {
        this.dir = dir;
    }

    /**
     * Reads a spooled message with its recipients.
     *
     * @param dir the spool directory
     * @param id the SMTP id of the message
     * @throws MailException if the message cannot be read
     */
    static FileSMTPMessage load(File dir, String id) throws MailException {
        try {
            FileSMTPMessage msg = (FileSMTPMessage) readObject(new File(dir, id + ".env"));
            msg.dir = dir;
            msg.stored = true;
            msg.addRecipients((List) readObject(new File(dir, id + ".rcp")));
            return msg;
        } catch (Exception e) {
            throw new MailException("Error while reading spooled message " + id, e);
        }
    }

    public void setContent(InputStream input) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(getFile(".msg")));
        try {
            byte[] buf = new byte[4096];
            int read;
            while ((read = input.read(buf)) >= 0) {
                out.write(buf, 0, read);
            }
        } finally {
            out.close();
        }
    }

    public long getMessageSize() {
        return getFile(".msg").length();
    }

    public InputStream getInputStream() throws IOException {
        return new BufferedInputStream(new FileInputStream(getFile(".msg")));
    }

    public MimePart getMimePart() throws MailException {
        try {
            return new StreamMimePart(new FileSource(getFile(".msg"), 0));
        } catch (IOException e) {
            throw new MailException("Error while reading message " + this, e);
        }
    }

    protected boolean isStored() {
        return stored;
    }

    protected void store() throws MailException {
        writeObject(this, ".env");
        stored = true;
        storeRecipients();
    }

    protected void storeRecipients(Collection rcpts) throws MailException {
        writeObject(new ArrayList(rcpts), ".rcp");
    }

    /**
     * Removes the message from the spool.
     */
    void delete() {
        getFile(".rcp").delete();
        getFile(".env").delete();
        getFile(".msg").delete();
    }

    private File getFile(String suffix) {
        return new File(dir, getSMTPid() + suffix);
    }

    /**
     * Writes the object to a temporary file first, so a crash never leaves a half written file.
     */
    private void writeObject(Object obj, String suffix) throws MailException {
        File tmp = getFile(suffix + ".tmp");
        try {
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
            try {
                out.writeObject(obj);
            } finally {
                out.close();
            }
            Files.move(tmp.toPath(), getFile(suffix).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new MailException("Error while spooling message " + this, e);
        }
    }

    private static Object readObject(File file) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
