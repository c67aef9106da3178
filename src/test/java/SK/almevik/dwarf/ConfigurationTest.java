/*
 * Tests XMLConfiguration in three ways. setAttribute must convert a string to the type of the
 * target's matching setter, or throw ServiceException naming the attribute. load must build a
 * MainServer tree from an XML file. Main.start must report configuration faults prefixed by the
 * service. Each XML text is written to a file in a per-test temporary folder before it is loaded
 * or started.
 */
package SK.almevik.dwarf;

import SK.almevik.dwarf.config.XMLConfiguration;
import SK.almevik.dwarf.main.Main;
import SK.almevik.dwarf.main.MainServer;
import SK.almevik.dwarf.tcpip.InetHostSet;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Building the service tree from XML and converting attribute values.
 */
public class ConfigurationTest {

    /**
     * The rule gives each test a fresh folder and removes it afterwards, so files made by write do
     * not outlive the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A target with a setter of each convertible type. */
    public static class Target {
        /**
         * Every setter stores what it received here, so the test can read back the converted value
         * whichever setter the attribute name selected.
         */
        Object value;
        public void setText(String v) { value = v; }
        public void setCount(int v) { value = Integer.valueOf(v); }
        public void setSize(long v) { value = Long.valueOf(v); }
        public void setEnabled(boolean v) { value = Boolean.valueOf(v); }
        public void setDir(File v) { value = v; }
        public void setNames(String[] v) { value = v; }
        public void setHosts(InetHostSet v) { value = v; }
    }

    @Test
    public void convertsValuesToTheSetterType() throws Exception {
        Target t = new Target();
        XMLConfiguration.setAttribute(t, "text", "a b");
        assertEquals("a b", t.value);
        // The spaces around 42 are accepted, so the number is trimmed before it is parsed as an
        // int.
        XMLConfiguration.setAttribute(t, "count", " 42 ");
        assertEquals(Integer.valueOf(42), t.value);
        // 5000000000 is above the int range, so this passes only if the long setter's value is
        // parsed as a long.
        XMLConfiguration.setAttribute(t, "size", "5000000000");
        assertEquals(Long.valueOf(5000000000L), t.value);
        // Capital TRUE converts to true, while yes is refused further down.
        XMLConfiguration.setAttribute(t, "enabled", "TRUE");
        assertEquals(Boolean.TRUE, t.value);
        XMLConfiguration.setAttribute(t, "dir", "var/x");
        assertEquals(new File("var/x"), t.value);
        // The value is split at commas and each item trimmed: "a, b ,c" gives a, b and c.
        XMLConfiguration.setAttribute(t, "names", "a, b ,c");
        assertArrayEquals(new String[] { "a", "b", "c" }, (String[])t.value);
        XMLConfiguration.setAttribute(t, "hosts", "10.0.0.0/8");
        assertTrue(((InetHostSet)t.value).implies(InetAddress.getByName("10.1.2.3")));
    }

    @Test
    public void refusesUnknownAttributesAndValuesThatDoNotConvert() {
        Target t = new Target();
        assertError(t, "colour", "red", "Unknown attribute colour");
        assertError(t, "count", "many", "Invalid value \"many\" of attribute count");
        assertError(t, "enabled", "yes", "Invalid value \"yes\" of attribute enabled");
        // A host name that does not resolve fails conversion. Only the common start of the message
        // is checked here.
        assertError(t, "hosts", "no.such.host.invalid", "Invalid value");
    }

    /**
     * Passes only when setAttribute throws ServiceException whose message starts with the expected
     * text. The message doubles as the assertion text, so a mismatch shows it.
     */
    private static void assertError(Object target, String name, String value, String message) {
        try {
            XMLConfiguration.setAttribute(target, name, value);
            fail("accepted " + name + "=" + value);
        } catch (ServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void buildsTheTreeInOrder() throws Exception {
        // The root's debug and trace attributes are comma lists. Nested services become children
        // in document order: p first, then q.
        MainServer root = XMLConfiguration.load(write(
            "<dwarf debug='a,b' trace='c'>"
            + "<service name='s' class='SK.almevik.dwarf.GenericServer'>"
            + "<attribute name='loginConfig' value='other'/>"
            + "<service name='p' class='SK.almevik.dwarf.ParametersService'/>"
            + "<service name='q' class='SK.almevik.dwarf.GenericServer'/>"
            + "</service></dwarf>"));
        GenericServer s = (GenericServer)root.getServices().get(0);
        assertEquals("s", s.getName());
        assertEquals(2, s.getServices().size());
        assertEquals("q", ((Service)s.getServices().get(1)).getName());
        // getServices with a class filters by type, and only p is a ParametersService.
        assertEquals(1, s.getServices(ParametersService.class).size());
        // init wires the tree. q then finds its sibling p as its parameters. q also reports
        // loginConfig other, which was set only on its parent s, while the root reports dwarf.
        root.init(null);
        GenericServer q = (GenericServer)s.getServices().get(1);
        assertSame(s.getServices().get(0), q.getParameters());
        assertEquals("other", q.getLoginConfig());
        assertEquals("dwarf", root.getLoginConfig());
        // debug='a,b' turns on debug for b. trace='c' leaves trace for a off.
        assertTrue(SK.almevik.dwarf.log.Log.getDebug("b"));
        assertFalse(SK.almevik.dwarf.log.Log.getTrace("a"));
    }

    @Test
    public void startStopsWithAnErrorThatNamesTheFault() throws Exception {
        // The four cases are a misspelled attribute, an unparsable port, a MailHost whose parent
        // is not a MailServer, and a class that cannot be loaded. All but the last are prefixed
        // with "Service <name>:".
        assertStartError("<dwarf><service name='pop' class='SK.almevik.dwarf.mail.pop.POPServer'>"
            + "<attribute name='prot' value='1'/></service></dwarf>", "Service pop: Unknown attribute prot");
        assertStartError("<dwarf><service name='pop' class='SK.almevik.dwarf.mail.pop.POPServer'>"
            + "<attribute name='port' value='x'/></service></dwarf>", "Service pop: Invalid value \"x\" of attribute port");
        assertStartError("<dwarf><service name='h' class='SK.almevik.dwarf.mail.MailHost'>"
            + "<attribute name='hostId' value='example.com'/></service></dwarf>",
            "Service h: Parent service is not an instance of SK.almevik.dwarf.mail.MailServer");
        assertStartError("<dwarf><service name='x' class='no.Such'/></dwarf>", "Cannot create service x of class no.Such");
    }

    private void assertStartError(String xml, String message) throws Exception {
        try {
            Main.start(write(xml));
            fail("started " + xml);
        } catch (ServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    /**
     * FileWriter uses the platform default encoding, which is enough because the test XML is plain
     * ASCII.
     */
    private File write(String xml) throws Exception {
        File f = tmp.newFile();
        FileWriter w = new FileWriter(f);
        w.write(xml);
        w.close();
        return f;
    }
}
