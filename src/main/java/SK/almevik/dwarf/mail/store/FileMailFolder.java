package SK.almevik.dwarf.mail.store;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.store.event.MailEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * PLACEHOLDER so that the tree compiles; the real folder comes with issue 3.
 */
class FileMailFolder extends MailFolder {

    FileMailFolder(String user, MailStore store, MailFolder parent, File dir) {
        super(user, store, parent);
    }

    FileMailFolder(String user, MailStore store, MailFolder parent) {
        super(user, store, parent);
    }

    private static UnsupportedOperationException todo() {
        return new UnsupportedOperationException("FileMailFolder is not written yet");
    }

    public String getName() { throw todo(); }
    public String getFullName() { throw todo(); }
    public char getSeparator() { throw todo(); }
    public boolean exists() { throw todo(); }
    public void create() throws MailException { throw todo(); }
    public long getNextUID() throws MailException { throw todo(); }
    public long getUIDValidity() throws MailException { throw todo(); }
    public void open(int mode) throws MailException { throw todo(); }
    public int getMode() throws MailException { throw todo(); }
    public boolean isOpen() throws MailException { throw todo(); }
    public void renameTo(String name) throws MailException { throw todo(); }
    public void delete() throws MailException { throw todo(); }
    public void close(boolean clearRecent) throws MailException { throw todo(); }
    public MailMessage[] getMessages() throws MailException { throw todo(); }
    public MailMessage[] getNewMessages() throws MailException { throw todo(); }
    public void copyMessage(MailMessage msg) throws IOException, MailException { throw todo(); }
    public void addMessage(long date, Set flags, InputStream in) throws IOException, MailException { throw todo(); }
    public MailMessage[] expunge() throws MailException { throw todo(); }
    public MailFolder getFolder(String name) throws MailException { throw todo(); }
    public MailFolder[] listFolders(String folders) throws MailException { throw todo(); }
    public void handleMailEvent(MailEvent event) throws MailException { throw todo(); }
    void setShared() { throw todo(); }
    void disableDispatching() { throw todo(); }
    File getDir() { throw todo(); }
    File getFlagDir() { throw todo(); }
}
