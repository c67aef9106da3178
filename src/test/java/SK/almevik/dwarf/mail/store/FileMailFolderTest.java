/*
 * Exercises FileMailStore and its folders against a temporary directory. It covers folder naming,
 * listing, renaming and deletion; message files with their flags and UIDs; expunge; and scans that
 * pick up files added or removed from outside. It also tests copying, search keys, event delivery,
 * the synchronized store and shared folders. Before each test a fresh store is rooted in the
 * temporary folder, with a listener that records every MailEvent into events, and tests check
 * those events by position. The inbox helper creates INBOX and adds numbered messages, so message
 * n has UID n, internal date 1000*n and the content of text(n).
 */
package SK.almevik.dwarf.mail.store;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.MailHost;
import SK.almevik.dwarf.mail.store.event.FolderEvent;
import SK.almevik.dwarf.mail.store.event.MailEvent;
import SK.almevik.dwarf.mail.store.event.MailEventListener;
import SK.almevik.dwarf.mail.store.event.MessageCountEvent;
import SK.almevik.dwarf.mail.store.search.AndKey;
import SK.almevik.dwarf.mail.store.search.FlagKey;
import SK.almevik.dwarf.mail.store.search.HeaderKey;
import SK.almevik.dwarf.mail.store.search.InternalDateKey;
import SK.almevik.dwarf.mail.store.search.NotKey;
import SK.almevik.dwarf.mail.store.search.OrKey;
import SK.almevik.dwarf.mail.store.search.SearchKey;
import SK.almevik.dwarf.mail.store.search.SequenceKey;
import SK.almevik.dwarf.mail.store.search.SequenceSet;
import SK.almevik.dwarf.mail.store.search.SizeKey;
import SK.almevik.dwarf.mail.store.search.TextKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The store rules of FileMailFolder: folders, messages and flags on disk, expunge, search, events.
 */
public class FileMailFolderTest {
    /**
     * A new directory for each test serves as the store's user base directory, so message files
     * never carry over from one test to another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FileMailStore store;
    private MailFolder root;
    /**
     * Every MailEvent the store delivers, in order; tests look events up by index, so a change in
     * which calls send events shifts those indexes.
     */
    private final List events = new ArrayList();
    private final MailEventListener listener = new MailEventListener() {
        public void handleMailEvent(MailEvent e) {
            events.add(e);
        }
    };

    @Before
    public void setUp() throws Exception {
        store = new FileMailStore("store");
        store.setUserBaseDir(tmp.getRoot());
        store.init(null);
        // The default folder of alice: it exists but cannot be opened, and named folders are
        // looked up from it.
        root = store.getDefaultFolder("alice");
        store.addMailEventListener(listener);
    }

    @After
    public void tearDown() {
        store.removeMailEventListener(listener);
    }

    private static String text(int i) {
        // Lines end in CRLF and the text is ASCII, so its length equals the stored size; text(1)
        // to text(9) all have the same length.
        return "From: bob@example.com\r\nSubject: note " + i + "\r\n\r\nbody line " + i + "\r\n";
    }

    private static void add(MailFolder f, long date, Set flags, String text) throws Exception {
        f.addMessage(date, flags, new ByteArrayInputStream(text.getBytes("US-ASCII")));
    }

    private static String read(MailMessage m) throws Exception {
        InputStream in = m.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until -1, so the result is exactly the stored bytes.
        for (int c; (c = in.read()) != -1; ) {
            out.write(c);
        }
        in.close();
        return out.toString("US-ASCII");
    }

    private MailFolder inbox(int messages) throws Exception {
        MailFolder f = root.getFolder("INBOX");
        f.create();
        for (int i = 1; i <= messages; i++) {
            // No flags are given, so each message starts as \Recent.
            add(f, 1000L * i, null, text(i));
        }
        return f;
    }

    private static List names(MailFolder[] folders) {
        List l = new ArrayList();
        for (int i = 0; i < folders.length; i++) {
            l.add(folders[i].getFullName());
        }
        return l;
    }

    @Test
    public void foldersCreateListRenameDelete() throws Exception {
        assertTrue(root.exists());
        inbox(0);
        // Creating a nested name also creates the missing parents Work and Work.2024, as the
        // listings below show.
        root.getFolder("Work.2024.Q1").create();
        root.getFolder("Work.Old").create();
        MailFolder work = root.getFolder("Work");
        assertTrue(work.exists());
        // % matches only one level below Work, so Work.2024 is found but Work.2024.Q1 is not.
        assertEquals("Work.2024", work.listFolders("%")[0].getFullName());
        assertEquals('.', work.getSeparator());
        try {
            work.create();
            fail("created twice");
        } catch (MailException e) { }

        assertEquals(Arrays.asList(new String[] {"INBOX", "Work"}), names(root.listFolders("%")));
        // * matches at any depth, and in these cases the listing comes back in order of full name.
        assertEquals(Arrays.asList(new String[] {"INBOX", "Work", "Work.2024", "Work.2024.Q1",
                "Work.Old"}), names(root.listFolders("*")));
        assertEquals(Arrays.asList(new String[] {"Work.2024", "Work.Old"}),
                names(root.listFolders("Work.%")));
        assertEquals(Arrays.asList(new String[] {"Work.2024.Q1"}), names(root.listFolders("*Q1")));
        // The name INBOX is matched without case and returned in upper case.
        assertEquals("INBOX", root.getFolder("inbox").getFullName());

        MailFolder old = root.getFolder("Work.Old");
        // renameTo updates the same instance and creates the new parent Archive, which appears in
        // the listing after the delete.
        old.renameTo("Archive.Old");
        assertEquals("Archive.Old", old.getFullName());
        assertFalse(root.getFolder("Work.Old").exists());
        assertTrue(root.getFolder("Archive.Old").exists());
        try {
            work.renameTo("INBOX");
            fail("renamed onto an existing folder");
        } catch (MailException e) { }

        // Deleting Work removes its whole subtree with it.
        work.delete();
        assertFalse(root.getFolder("Work.2024.Q1").exists());
        assertEquals(Arrays.asList(new String[] {"Archive", "Archive.Old", "INBOX"}),
                names(root.listFolders("*")));

        assertEvent(0, FolderEvent.CREATED, "INBOX");
        // The failed rename onto INBOX and the removal of the subfolders of Work send no events,
        // so RENAMED sits just before the single DELETED event.
        FolderEvent renamed = (FolderEvent)events.get(events.size() - 2);
        assertEquals(FolderEvent.RENAMED, renamed.getType());
        assertEquals("Work.Old", renamed.getOriginalName());
        assertEvent(events.size() - 1, FolderEvent.DELETED, "Work");
    }

    private void assertEvent(int i, int type, String folder) {
        MailEvent e = (MailEvent)events.get(i);
        assertEquals(type, e.getType());
        assertEquals(folder, e.getSourceFolder().getFullName());
        assertEquals("alice", e.getUser());
    }

    @Test
    public void badNamesAndDefaultFolder() throws Exception {
        // Each name is refused as soon as it is looked up: an empty name, an empty level, a
        // leading or trailing separator, or a slash.
        String[] bad = {"", "a..b", ".x", "a/b", "INBOX."};
        for (int i = 0; i < bad.length; i++) {
            try {
                root.getFolder(bad[i]);
                fail(bad[i]);
            } catch (MailException e) { }
        }
        try {
            root.open(MailFolder.READ_ONLY);
            fail("opened the default folder");
        } catch (MailException e) { }
        try {
            root.getFolder("Nothing").open(MailFolder.READ_ONLY);
            fail("opened a missing folder");
        } catch (MailException e) { }
        MailFolder f = inbox(0);
        try {
            // A folder that exists but is not open refuses to list its messages.
            f.getMessages();
            fail("read a closed folder");
        } catch (MailException e) { }
    }

    @Test
    public void messagesOnDisk() throws Exception {
        MailFolder f = inbox(2);
        add(f, 3000, Collections.singleton(MailFlag.SEEN), text(3));
        long validity = f.getUIDValidity();
        // UIDs are given out as messages are added, even while the folder is closed, so after
        // three messages the next UID is 4.
        assertEquals(4, f.getNextUID());

        f.open(MailFolder.READ_WRITE);
        MailMessage[] msgs = f.getMessages();
        assertEquals(3, msgs.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, msgs[i].getNumber());
            assertEquals(i + 1, msgs[i].getUID());
            assertEquals(1000L * (i + 1), msgs[i].getInternalDate());
            assertEquals(text(i + 1), read(msgs[i]));
            assertEquals(text(i + 1).length(), msgs[i].getSize());
            // toString gives the message's file name: the internal date, an underscore, then # and
            // the UID, so message 2 begins with 2000_ and ends with #2.
            assertTrue(msgs[i].toString().matches(1000 * (i + 1) + "_[^#]*#" + (i + 1)));
        }
        // A message stored without flags is new to the store and so recent; given flags stay exact.
        assertEquals(Collections.singleton(MailFlag.RECENT), msgs[0].getFlags());
        assertEquals(Collections.singleton(MailFlag.SEEN), msgs[2].getFlags());
        // Messages are cached, so a lookup returns the same instance as the array.
        assertSame(msgs[1], f.getMessage(2L));
        // Message 1 carries only \Recent, so it is the first unseen one.
        assertEquals(1, f.getFirstUnseen());

        msgs[0].setFlag(MailFlag.ANSWERED, true);
        msgs[1].setFlag(MailFlag.DELETED, true);
        try {
            msgs[0].setFlag(MailFlag.RECENT, false);
            fail("client changed \\Recent");
        } catch (MailException e) { }
        f.close(true);

        // Flags kept across a reopen by a new instance; close(true) cleared \Recent.
        MailFolder again = store.getDefaultFolder("alice").getFolder("INBOX");
        again.open(MailFolder.READ_ONLY);
        msgs = again.getMessages();
        assertEquals(Collections.singleton(MailFlag.ANSWERED), msgs[0].getFlags());
        // The message marked deleted is still there after close(true); only expunge removes it.
        assertEquals(Collections.singleton(MailFlag.DELETED), msgs[1].getFlags());
        assertEquals(validity, again.getUIDValidity());
        assertEquals(1, again.getMessageCount(MailFlag.DELETED, true));
        // Messages 2 and 3 lack ANSWERED, so the size is the sum of their two lengths.
        assertEquals(text(2).length() + text(3).length(), again.getSize(MailFlag.ANSWERED, false));
        // Read-only: a flag change stays in memory, expunge is refused.
        msgs[2].setFlag(MailFlag.FLAGGED, true);
        try {
            again.expunge();
            fail("expunged a read-only folder");
        } catch (MailException e) { }
        // Reopening after close(false) re-reads the flags from disk, which shows the in-memory
        // FLAGGED was never written.
        again.close(false);
        again.open(MailFolder.READ_ONLY);
        assertFalse(again.getMessages()[2].isSet(MailFlag.FLAGGED));
    }

    @Test
    public void expungeRenumbers() throws Exception {
        MailFolder f = inbox(4);
        f.open(MailFolder.READ_WRITE);
        MailMessage[] msgs = f.getMessages();
        msgs[1].setFlag(MailFlag.DELETED, true);
        msgs[2].setFlag(MailFlag.DELETED, true);
        // The message file and its separate flag file are taken before expunge so their removal
        // from disk can be checked afterwards.
        File file = ((FileMailMessage)msgs[1]).getFile();
        File flags = ((FileMailMessage)msgs[1]).getFlagFile();

        MailMessage[] gone = f.expunge();
        assertEquals(2, gone.length);
        // Expunged messages keep the sequence numbers they had, 2 and 3.
        assertEquals(2, gone[0].getNumber());
        assertEquals(3, gone[1].getNumber());
        assertTrue(gone[0].isExpunged());
        assertFalse(file.exists());
        assertFalse(flags.exists());
        try {
            gone[0].getSize();
            fail("read an expunged message");
        } catch (MailException e) { }

        msgs = f.getMessages();
        assertEquals(2, msgs.length);
        assertEquals(1, msgs[0].getUID());
        assertEquals(4, msgs[1].getUID());
        // UID 4 moves down to sequence number 2 while keeping its UID.
        assertEquals(2, msgs[1].getNumber());
        assertSame(msgs[1], f.getMessage(2));
        assertEquals(0, f.expunge().length);
        // UIDs are not reused: after four adds the next UID stays 5.
        assertEquals(5, f.getNextUID());
        f.close(false);

        // The empty second expunge sends no event, so the REMOVED event sits just before the one
        // sent by close.
        MessageCountEvent removed = (MessageCountEvent)events.get(events.size() - 2);
        assertEquals(MessageCountEvent.REMOVED, removed.getType());
        assertEquals(2, removed.getMessages().length);
    }

    @Test
    public void newAndDroppedMessages() throws Exception {
        MailFolder f = inbox(1);
        f.open(MailFolder.READ_WRITE);
        assertEquals(0, f.getNewMessages().length);

        add(f, 2000, null, text(2));
        File dir = new File(new File(tmp.getRoot(), "alice"), "INBOX");
        // A file dropped into the directory by hand; the letters after the comma become the
        // ANSWERED and SEEN flags, as asserted below.
        FileOutputStream out = new FileOutputStream(new File(dir, "dropped,RS"));
        out.write(text(3).getBytes("US-ASCII"));
        out.close();
        // An empty plain file is taken as a message, while the Sub directory is skipped, giving
        // three new messages in all.
        new File(dir, "plain").createNewFile();
        new File(dir, "Sub").mkdir();

        MailMessage[] added = f.getNewMessages();
        assertEquals(3, added.length);
        assertEquals(4, f.getMessageCount());
        assertEquals(Collections.singleton(MailFlag.RECENT), added[0].getFlags());
        MailMessage dropped = added[1];
        assertEquals(text(3), read(dropped));
        // The dropped file is given the next UID and renamed to the store's own naming form, so
        // its old name is gone.
        assertEquals(3, dropped.getUID());
        assertEquals(3, dropped.getNumber());
        assertTrue(dropped.isSet(MailFlag.ANSWERED) && dropped.isSet(MailFlag.SEEN));
        assertFalse(dropped.isSet(MailFlag.RECENT));
        assertTrue(dropped.toString().endsWith("#3"));
        assertTrue(new File(dir, dropped.toString()).exists());
        assertFalse(new File(dir, "dropped,RS").exists());
        assertTrue(added[2].isSet(MailFlag.RECENT));
        assertEquals(5, f.getNextUID());
        // Each new message is reported once; a second scan finds nothing.
        assertEquals(0, f.getNewMessages().length);

        MessageCountEvent e = (MessageCountEvent)events.get(events.size() - 1);
        assertEquals(MessageCountEvent.ADDED, e.getType());
        assertSame(added, e.getMessages());

        // A message removed by someone else is marked expunged at the next scan.
        ((FileMailMessage)f.getMessages()[0]).getFile().delete();
        f.getNewMessages();
        assertTrue(f.getMessages()[0].isExpunged());
        // The vanished message stays in getMessages until expunge, but getMessageCount no longer
        // counts it.
        assertEquals(3, f.getMessageCount());
        assertEquals(1, f.expunge().length);
        f.close(false);
    }

    @Test
    public void copyMessage() throws Exception {
        MailFolder f = inbox(1);
        f.open(MailFolder.READ_WRITE);
        MailMessage msg = f.getMessages()[0];
        msg.setFlag(MailFlag.SEEN, true);
        MailFolder sent = root.getFolder("Sent");
        try {
            // Copying into a folder that does not exist fails.
            sent.copyMessage(msg);
            fail("copied into a missing folder");
        } catch (MailException e) { }
        sent.create();
        sent.copyMessage(msg);
        f.close(false);

        sent.open(MailFolder.READ_ONLY);
        MailMessage copy = sent.getMessages()[0];
        assertEquals(text(1), read(copy));
        assertEquals(1000, copy.getInternalDate());
        // The copy keeps the content, internal date and flags of the source and is also \Recent in
        // its new folder.
        assertTrue(copy.isSet(MailFlag.SEEN) && copy.isSet(MailFlag.RECENT));
        sent.close(false);
    }

    @Test
    public void search() throws Exception {
        MailFolder f = inbox(3);
        // text(4) sits in the body of message 4, so its From line is not a header; HeaderKey From
        // then matches only messages 1 to 3.
        add(f, 5000, Collections.singleton(MailFlag.FLAGGED),
                "Subject: big one\r\n\r\n" + text(4) + "more more more more\r\n");
        f.open(MailFolder.READ_WRITE);
        f.getMessages()[1].setFlag(MailFlag.SEEN, true);

        assertUIDs(f, new FlagKey(FlagKey.SET, MailFlag.FLAGGED), new long[] {4});
        assertUIDs(f, new FlagKey(FlagKey.UNSET, MailFlag.SEEN), new long[] {1, 3, 4});
        // Header values are matched without case.
        assertUIDs(f, new HeaderKey("Subject", "NOTE 2"), new long[] {2});
        assertUIDs(f, new HeaderKey("From"), new long[] {1, 2, 3});
        assertUIDs(f, new TextKey("line 3", "US-ASCII", false), new long[] {3});
        // With the last argument true, the search reaches the Subject header, the only place where
        // big appears.
        assertUIDs(f, new TextKey("big", "US-ASCII", true), new long[] {4});
        // Messages 1 to 3 are all exactly text(1).length() bytes, so only the longer message 4 is
        // larger.
        assertUIDs(f, new SizeKey(SizeKey.LARGER, text(1).length()), new long[] {4});
        // SINCE includes its own time, so message 3, dated 3000, is found, while BEFORE 3000 below
        // leaves it out.
        assertUIDs(f, new InternalDateKey(InternalDateKey.SINCE, 3000), new long[] {3, 4});
        assertUIDs(f, new SequenceKey(new SequenceSet(f, false, "2:*")), new long[] {2, 3, 4});
        // The boolean picks UIDs over sequence numbers; here both give 1 and 3.
        assertUIDs(f, new SequenceKey(new SequenceSet(f, true, "1,3")), new long[] {1, 3});
        assertUIDs(f, new NotKey(new FlagKey(FlagKey.SET, MailFlag.FLAGGED)), new long[] {1, 2, 3});
        assertUIDs(f, new OrKey(new HeaderKey("Subject", "note 1"), new HeaderKey("Subject",
                "note 3")), new long[] {1, 3});
        assertUIDs(f, new AndKey(new FlagKey(FlagKey.UNSET, MailFlag.SEEN),
                new InternalDateKey(InternalDateKey.BEFORE, 3000)), new long[] {1});

        // Expunged messages are never found.
        f.getMessages()[0].setFlag(MailFlag.DELETED, true);
        f.expunge();
        assertUIDs(f, new FlagKey(FlagKey.UNSET, MailFlag.SEEN), new long[] {3, 4});
        f.close(false);
    }

    private static void assertUIDs(MailFolder f, SearchKey key, long[] uids) throws Exception {
        MailMessage[] found = f.search(key);
        long[] got = new long[found.length];
        for (int i = 0; i < found.length; i++) {
            got[i] = found[i].getUID();
        }
        // The found messages are compared in order, and the key must not have recorded an error
        // while matching.
        assertArrayEquals(key.toString(), uids, got);
        assertFalse(key.hasError());
    }

    @Test
    public void eventsReachListenerAndOtherInstances() throws Exception {
        MailFolder a = inbox(2);
        // A second instance of the same INBOX, which changes the files that a also reads.
        MailFolder b = store.getDefaultFolder("alice").getFolder("INBOX");
        a.open(MailFolder.READ_WRITE);
        b.open(MailFolder.READ_WRITE);
        events.clear();

        b.getMessages()[0].setFlag(MailFlag.DELETED, true);
        b.expunge();
        add(b, 9000, null, text(3));
        b.getNewMessages();
        b.close(false);
        // The flag change sends no event; only expunge, the scan and the close do, in that order.
        assertEquals(3, events.size());
        for (int i = 0; i < events.size(); i++) {
            // The events are passed to a by hand, in the order b sent them.
            a.handleMailEvent((MailEvent)events.get(i));
        }
        assertEquals(FolderEvent.CLOSED, ((MailEvent)events.get(2)).getType());

        // a follows b: the first message is expunged, the third one added.
        MailMessage[] msgs = a.getMessages();
        assertEquals(3, msgs.length);
        // a marks its copy of the removed message as expunged instead of dropping it, so the array
        // keeps three entries until a expunges.
        assertTrue(msgs[0].isExpunged());
        assertEquals(3, msgs[2].getUID());
        assertEquals(3, msgs[2].getNumber());
        assertSame(msgs[2], a.getNewMessages()[0]);
        assertEquals(2, a.getMessageCount());
        assertEquals(1, a.expunge().length);
        a.close(false);
    }

    @Test
    public void syncStoreSharesOneFolder() throws Exception {
        // Views are cached statically by user and host id; an id of its own keeps them apart.
        MailHost host = new MailHost("host");
        host.setHostId("sync.store.test");
        SyncFileMailStore sync = new SyncFileMailStore("sync");
        sync.setUserBaseDir(tmp.getRoot());
        sync.init(host);
        inbox(2);

        MailFolder v1 = sync.getDefaultFolder("alice").getFolder("INBOX");
        MailFolder v2 = sync.getDefaultFolder("alice").getFolder("INBOX");
        // a first open that fails leaves the next one to open the shared folder
        File uid = new File(tmp.getRoot(), "alice/INBOX/.uid");
        byte[] uids = Files.readAllBytes(uid.toPath());
        // A corrupt .uid file makes the first open fail; the file is restored before the next try.
        Files.write(uid.toPath(), "broken".getBytes());
        try {
            v1.open(MailFolder.READ_WRITE);
            fail("opened with a broken UID file");
        } catch (MailException e) { }
        Files.write(uid.toPath(), uids);
        v1.open(MailFolder.READ_WRITE);
        // The folder is already open read-write through v1; v2 still gets a read-only view of it.
        v2.open(MailFolder.READ_ONLY);
        assertTrue(v2.isReadOnly());
        events.clear();
        v1.getMessages()[0].setFlag(MailFlag.DELETED, true);
        // Both views share one folder, so v2 sees the flag at once without a rescan.
        assertTrue(v2.getMessages()[0].isSet(MailFlag.DELETED));
        assertEquals(1, v1.expunge().length);
        assertEquals(1, v2.getMessageCount());
        // One flag event and one removal, each with the view as source and sent once.
        assertEquals(2, events.size());
        assertSame(v1, ((MailEvent)events.get(1)).getSourceFolder());
        v1.close(false);
        v2.close(false);

        // A renamed folder is found under its new name only.
        MailFolder work = sync.getDefaultFolder("alice").getFolder("Work");
        work.create();
        work.renameTo("Done");
        assertEquals("Done", work.getFullName());
        assertFalse(sync.getDefaultFolder("alice").getFolder("Work").exists());
        assertTrue(sync.getDefaultFolder("alice").getFolder("Done").exists());
    }

    @Test
    public void sharedFolders() throws Exception {
        // Folders of the user public are offered to other users under the prefix Shared.
        store.setSharedUser("public");
        store.setSharedPrefix("Shared");
        try {
            store.getDefaultFolder("public").getFolder("News").create();
            inbox(0);
            MailFolder news = root.getFolder("Shared.News");
            assertTrue(news.exists());
            assertEquals("Shared.News", news.getFullName());
            assertEquals("public", news.getUser());
            assertEquals(Arrays.asList(new String[] {"INBOX", "Shared.News"}),
                    names(root.listFolders("*")));
            // The prefix itself is not a folder, so % at the top level shows only INBOX.
            assertEquals(Arrays.asList(new String[] {"INBOX"}), names(root.listFolders("%")));
            // With shared access off, the shared folders drop out of the listing.
            store.setSharedAccess(false);
            assertEquals(Arrays.asList(new String[] {"INBOX"}), names(root.listFolders("*")));
        } finally {
            store.setSharedPrefix(null);
        }
    }
}
