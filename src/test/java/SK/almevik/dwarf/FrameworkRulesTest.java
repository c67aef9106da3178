/*
 * Tests the building blocks the servers rely on. These are InetHostSet matching, SafeLineReader
 * line ends and length limits, and Main.checkDwarfVersion. They also cover GenericServer login
 * through its configured JAAS entry, and the refusal of a POPParameters setter once the parameters
 * are initialised.
 */
package SK.almevik.dwarf;

import SK.almevik.dwarf.auth.login.BasicCallbackHandler;
import SK.almevik.dwarf.main.Main;
import SK.almevik.dwarf.tcpip.InetHostSet;
import SK.almevik.dwarf.utils.io.SafeLineReader;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.junit.Test;

/**
 * The rules of the framework that the servers rest on.
 */
public class FrameworkRulesTest {

    /**
     * Parses the set text into an InetHostSet and asks whether it implies the resolved address.
     */
    private static boolean implies(String set, String addr) throws Exception {
        return new InetHostSet(set).implies(InetAddress.getByName(addr));
    }

    @Test
    public void hostSetsMatchAddressesNetworksAndAll() throws Exception {
        assertTrue(implies("127.0.0.1", "127.0.0.1"));
        assertFalse(implies("127.0.0.1", "127.0.0.2"));
        assertTrue(implies("10.0.0.1, 192.168.0.0/16", "192.168.200.7"));
        assertFalse(implies("192.168.0.0/16", "192.169.0.1"));
        assertTrue(implies("10.64.0.0/10", "10.127.255.255"));
        assertFalse(implies("10.64.0.0/10", "10.128.0.0"));
        assertTrue(implies("*", "8.8.8.8"));
        // An empty set matches nothing, whereas * matches every address.
        assertFalse(implies("", "127.0.0.1"));
        // An IPv4 entry does not match the IPv6 loopback.
        assertFalse(implies("127.0.0.1", "::1"));
    }

    private static InputStream bytes(String s) {
        // getBytes uses the platform charset, which is enough because the test text is ASCII.
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    public void lineReaderStripsLineEndsAndLeavesTheRestUnread() throws Exception {
        // The reader stops right after each LF. So after the third line the stream's next byte is
        // r, and the following readLine gets est, ended by the end of input rather than a line
        // end.
        InputStream in = bytes("one\r\ntwo\nthree\r\nrest");
        SafeLineReader r = new SafeLineReader(in, true, 0, "ASCII");
        assertEquals("one", r.readLine());
        assertEquals("two", r.readLine());
        assertEquals("three", r.readLine());
        assertEquals('r', in.read());
        assertEquals("est", r.readLine());
        assertNull(r.readLine());
        // "a\n\nb" counts as three lines: a, an empty line, and b. The last has no LF but still
        // counts because bytes were read.
        assertEquals(3, new SafeLineReader(bytes("a\n\nb"), false, 0, "ASCII").countLines());
    }

    @Test
    public void lineReaderLimitsLongLines() throws Exception {
        // With limit 3 and strict off, the fourth character d is held back and starts the next
        // piece: abcdefg comes out as abc, def and g. The CR is exempt from the limit, so it never
        // splits a piece.
        SafeLineReader lax = new SafeLineReader(bytes("abcdefg\r\nxy\r\n"), false, 3, "ASCII");
        assertEquals("abc", lax.readLine());
        assertEquals("def", lax.readLine());
        assertEquals("g", lax.readLine());
        assertEquals("xy", lax.readLine());
        // abc followed by CR LF passes because the CR does not count at the limit. abcd throws on
        // d.
        SafeLineReader strict = new SafeLineReader(bytes("abc\r\nabcd\r\n"), true, 3, "ASCII");
        assertEquals("abc", strict.readLine());
        try {
            strict.readLine();
            fail("long line accepted");
        } catch (IOException e) {
            assertEquals("Line length exceeds limit of 3", e.getMessage());
        }
    }

    @Test
    public void versionCheckComparesNumerically() {
        // Version parts compare as numbers: 1.10 is refused while 1.2 is accepted, the reverse of
        // plain string order.
        assertTrue(Main.checkDwarfVersion("1.2"));
        assertTrue(Main.checkDwarfVersion("1.1.9"));
        assertTrue(Main.checkDwarfVersion("0.10"));
        assertFalse(Main.checkDwarfVersion("1.2.1"));
        assertFalse(Main.checkDwarfVersion("1.10"));
        assertFalse(Main.checkDwarfVersion("2"));
    }

    @Test
    public void loginUsesTheJaasEntryOfTheServer() throws Exception {
        GenericServer server = new GenericServer("s");
        Subject subject = new Subject();
        // The AuthId returned by login is what logout takes to undo it.
        server.logout(server.login(subject, new BasicCallbackHandler("alice", "secret".toCharArray())), subject);
        try {
            server.login(new Subject(), new BasicCallbackHandler("alice", "wrong".toCharArray()));
            fail("wrong password accepted");
        } catch (LoginException e) {
            assertEquals("Invalid user name or password", e.getMessage());
        }
        // Setting loginConfig to console makes this server authenticate against the console's
        // entry, so the console account now logs in here.
        server.setLoginConfig("console");
        server.login(new Subject(), new BasicCallbackHandler("admin", "changeit".toCharArray()));
    }

    @Test
    public void settersCallingReadOnlyAreRefusedAfterInit() throws Exception {
        // The setter works before init; after init the same setter throws IllegalStateException.
        SK.almevik.dwarf.mail.pop.POPParameters p = new SK.almevik.dwarf.mail.pop.POPParameters("p");
        p.setExtensions(new String[] { "TOP" });
        p.init(new GenericServer("s"));
        try {
            p.setExtensions(new String[] { "UIDL" });
            fail("changed after init");
        } catch (IllegalStateException e) {
            // expected
        }
    }
}
