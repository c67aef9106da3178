/*
 * Checks the file-backed user stores against a temporary base directory: forward addresses,
 * auto-replies, subscriptions and options of FileUserStore, the permissions of FileACLStore, and
 * the user directories of FileMailStore. Each store is given its base directory before init(null)
 * is called, and only then used. Tests that reopen a store over the same directory check that
 * state reached disk and was not held in memory.
 */
package SK.almevik.dwarf.mail.store;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.auth.MailPermission;
import SK.almevik.dwarf.mail.web.Options;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The per-user files of FileUserStore and FileACLStore, and the user directories under them.
 */
public class FileStoresTest {
    /**
     * JUnit gives each test a new empty folder and deletes it afterwards, so no test sees another
     * test's user files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File f, String s) throws Exception {
        FileWriter out = new FileWriter(f);
        out.write(s);
        out.close();
    }

    /**
     * Each call builds a new instance over the same root, so a second call reads only what the
     * first one wrote to disk.
     */
    private FileUserStore userStore() throws Exception {
        FileUserStore store = new FileUserStore("users");
        store.setUserBaseDir(tmp.getRoot());
        store.init(null);
        return store;
    }

    @Test
    public void forwardAndAutoReply() throws Exception {
        FileUserStore store = userStore();
        // A user with no .forward file gives an empty array, not null, while a missing .autoreply
        // gives null.
        assertEquals(0, store.getForwardAddress("alice").length);
        assertNull(store.getAutoReply("alice"));

        // FileWriter makes no directories, so the writes below depend on alice's directory already
        // existing after the lookups above.
        File dir = new File(tmp.getRoot(), "alice");
        // One address per line; the trailing newline must not add an empty third entry.
        write(new File(dir, ".forward"), "bob@example.com\ncarol@example.org\n");
        write(new File(dir, ".autoreply"), "Subject: away\r\n\r\nBack on Monday.\r\n");
        assertEquals(Arrays.asList(new String[] {"bob@example.com", "carol@example.org"}),
                Arrays.asList(store.getForwardAddress("alice")));
        InputStream in = store.getAutoReply("alice");
        // The 100-byte buffer holds the whole 34-byte reply (15 + 2 + 17), which must come back
        // with its CRLFs unchanged.
        byte[] buf = new byte[100];
        int n = in.read(buf);
        in.close();
        assertEquals("Subject: away\r\n\r\nBack on Monday.\r\n", new String(buf, 0, n, "US-ASCII"));
    }

    @Test
    public void subscriptionsAndOptions() throws Exception {
        FileUserStore store = userStore();
        assertFalse(store.hasSubscribed("alice", "news"));
        store.subscribe("alice", "news");
        store.subscribe("alice", "Work.2024");
        assertTrue(store.hasSubscribed("alice", "news"));
        store.unsubscribe("alice", "news");
        assertFalse(store.hasSubscribed("alice", "news"));
        // A fresh store still sees Work.2024, so subscriptions are written to disk, and dotted
        // names survive the round trip.
        assertTrue(userStore().hasSubscribed("alice", "Work.2024"));
        // No lock file may be left behind once the subscribe and unsubscribe calls return.
        assertFalse(new File(new File(tmp.getRoot(), "alice"), ".imapsub.lock").exists());

        // With nothing stored, readOptions gives null rather than default options.
        assertNull(store.readOptions("alice"));
        Options opt = new Options();
        opt.setPageSize(50);
        opt.setSentFolder("Sent");
        store.storeOptions("alice", opt);
        Options read = store.readOptions("alice");
        assertEquals(50, read.getPageSize());
        assertEquals("Sent", read.getSentFolder());
    }

    @Test
    public void aclStore() throws Exception {
        FileACLStore store = new FileACLStore("acl");
        store.setUserBaseDir(tmp.getRoot());
        store.init(null);
        assertEquals(0, store.getPermissions("alice").length);
        store.addPermission("alice", new MailPermission("INBOX", "rd"));
        store.addPermission("alice", new MailPermission("Work.*", "lr"));

        MailPermission[] perms = store.getPermissions("alice");
        assertEquals(2, perms.length);
        // A lower-case inbox must still match the INBOX entry.
        assertTrue(new MailPermission("inbox", "r").impliedBy(perms));
        // Work.* covers Work.2024 for the l right.
        assertTrue(new MailPermission("Work.2024", "l").impliedBy(perms));
        // The d right granted on INBOX must not carry over to a folder matched only by the Work.*
        // entry.
        assertFalse(new MailPermission("Work.2024", "d").impliedBy(perms));
        assertFalse(new MailPermission("Sent", "r").impliedBy(perms));
        assertEquals(0, store.getPermissions("bob").length);
    }

    @Test
    public void userDirectories() throws Exception {
        // Letter subdirectories are on and autoCreate is off, so users exist only after create().
        FileMailStore store = new FileMailStore("store");
        store.setUserBaseDir(tmp.getRoot());
        store.setLetterSubdirs(true);
        store.setAutoCreate(false);
        store.init(null);
        try {
            // Without autoCreate, an unknown user must raise MailException instead of getting a
            // directory.
            store.getDefaultFolder("alice");
            fail("found a missing user without autoCreate");
        } catch (MailException e) { }
        store.create("alice");
        store.create("bob");
        // A plain file at the root must not be listed as a user.
        tmp.newFile("notes.txt");
        // With letter subdirectories, alice lives under a/alice.
        assertTrue(new File(tmp.getRoot(), "a/alice").isDirectory());
        assertTrue(store.exists("alice"));
        // The listing order is not fixed, so it is sorted before comparing.
        String[] users = store.listUsers();
        Arrays.sort(users);
        assertEquals(Arrays.asList(new String[] {"alice", "bob"}), Arrays.asList(users));
        // Gives alice's directory content, so remove() has to delete a directory that is not
        // empty.
        store.getDefaultFolder("alice").getFolder("INBOX").create();
        store.remove("alice");
        assertFalse(store.exists("alice"));
        try {
            // A name that would point outside the base directory must be rejected.
            store.create("..");
            fail("made a user outside the base directory");
        } catch (MailException e) { }
    }
}
