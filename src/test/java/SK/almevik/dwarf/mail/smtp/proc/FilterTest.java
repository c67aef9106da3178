/*
 * Checks which recipients a mail agent lets through for each kind of filter. It puts the filters
 * into a bare agent, initialises the agent with a proxied context, and runs its filter method over
 * a pool of three recipients. A proxied message supplies each header or property from the msg map.
 * Recipient filters choose among the three recipients, while message filters pass either the whole
 * pool or none of it.
 */
package SK.almevik.dwarf.mail.smtp.proc;

import SK.almevik.dwarf.mail.mime.StreamMimePart;
import SK.almevik.dwarf.mail.mime.StreamSource;
import SK.almevik.dwarf.mail.smtp.Recipient;
import SK.almevik.dwarf.mail.smtp.proc.filter.*;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * The filters configured on an agent decide for which recipients it runs.
 */
public class FilterTest {

    /** An agent holding only filters. */
    static class Probe extends MailAgent implements Preprocessing {
        /**
         * Adds no behaviour to MailAgent, so only the filters that pass adds decide which
         * recipients come through.
         */
        Probe() { super("probe"); }
    }

    /** Local host example.com, local user alice@example.com. */
    private static final MailAgentContext CONTEXT = (MailAgentContext) Proxy.newProxyInstance(
        FilterTest.class.getClassLoader(), new Class[] { MailAgentContext.class },
        (p, m, a) -> m.getName().equals("isLocalHost") ? "example.com".equals(a[0])
            : (Object) "alice@example.com".equals(a[0]));

    /**
     * Maps a MailAgentMessage method name to what the message proxy returns; getMimePart holds the
     * raw text, which pass turns into a part on each call. Tests overwrite entries between
     * assertions, so later checks in the same test see the changed sender, protocol or body.
     */
    private Map msg;
    /**
     * team keeps its mixed-case original address but is aliased to carol on the local host, so
     * filters that check the original address and those that check the current one judge it
     * differently.
     */
    private Recipient alice, bob, team;

    @Before
    public void setUp() throws Exception {
        msg = new HashMap();
        msg.put("getFrom", "alice@example.com");
        msg.put("getProtocol", "SMTP");
        msg.put("getClientAddress", InetAddress.getByName("127.0.0.1"));
        msg.put("getMessageSize", Long.valueOf(1024));
        msg.put("getMimePart", "X-Test: 1\r\nContent-Type: text/plain\r\n\r\nhi\r\n");
        alice = new Recipient("alice@example.com");
        bob = new Recipient("bob@other.org");
        team = new Recipient("Team@Example.COM").alias("carol", "example.com");
    }

    /** The recipients the agent's filters pass, of alice, bob and team (alias to carol). */
    private Set pass(MailFilter f, String condition) throws Exception {
        return pass(new MailFilter[] { f }, condition);
    }

    private Set pass(MailFilter[] filters, String condition) throws Exception {
        Probe agent = new Probe();
        for (int i = 0; i < filters.length; i++) {
            filters[i].setCondition(condition);
            agent.addService(filters[i]);
        }
        // init comes after all filters are added, with the context that treats only example.com as
        // a local host and only alice as a local user.
        agent.init(CONTEXT);
        MailAgentMessage m = (MailAgentMessage) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { MailAgentMessage.class }, (p, method, a) -> {
                Object v = msg.get(method.getName());
                // A new StreamMimePart over a new byte stream on each call, so every filter that
                // reads the message starts at its first byte.
                return method.getName().equals("getMimePart")
                    ? new StreamMimePart(new StreamSource(new ByteArrayInputStream(((String) v).getBytes()))) : v;
            });
        Collection pool = new HashSet(Arrays.asList(new Recipient[] { alice, bob }));
        pool.add(team);
        // Copied into a HashSet so the comparison ignores order and the type of the returned
        // collection.
        return new HashSet(agent.filter(m, pool));
    }

    private static Set set(Object... o) {
        return new HashSet(Arrays.asList(o));
    }

    @Test
    public void recipientFilters() throws Exception {
        Set all = set(alice, bob, team);
        assertEquals(all, pass(new AllRecipients("f"), null));
        // Entries are trimmed and compared without case by default; team passes through its
        // current alias address on carol.
        assertEquals(set(alice, team), pass(new RecipientIs("f"), " Alice@Example.com ,carol@example.com"));
        RecipientIs original = new RecipientIs("f");
        original.setCheckOriginal(true);
        // With checkOriginal, team is judged by its original address, which is not in the list, so
        // only alice passes.
        assertEquals(set(alice), pass(original, "alice@example.com,carol@example.com"));
        RecipientIs exact = new RecipientIs("f");
        exact.setIgnoreCase(false);
        assertEquals(set(), pass(exact, "Alice@example.com"));
        assertEquals(set(alice), pass(new RecipientIsLocal("f"), null));
        // team is left out because it was aliased; alice and bob keep their original addresses.
        assertEquals(set(alice, bob), pass(new RecipientIsOriginal("f"), null));
        assertEquals(set(alice), pass(new RecipientIsSender("f"), null));
        // Host match ignores case, and the empty entry after the comma matches no other recipient.
        assertEquals(set(bob), pass(new HostIs("f"), "OTHER.org,"));
        assertEquals(set(alice, team), pass(new HostIsLocal("f"), null));
        HostIs aliasHost = new HostIs("f");
        aliasHost.setCheckOriginal(true);
        // The original host of team differs from example.com only in case and still matches.
        assertEquals(set(alice, team), pass(aliasHost, "example.com"));
        // with several filters each narrows the previous result
        assertEquals(set(alice), pass(new MailFilter[] { new HostIsLocal("f"), new RecipientIsOriginal("g") }, null));
    }

    @Test
    public void messageFilters() throws Exception {
        Set all = set(alice, bob, team);
        // Sender match ignores case, so the uppercase entry still names alice and the whole pool
        // passes.
        assertEquals(all, pass(new SenderIs("f"), "bob@other.org, ALICE@example.com"));
        assertEquals(set(), pass(new SenderIsNot("f"), "alice@example.com"));
        assertEquals(all, pass(new SenderIsNot("f"), "bob@other.org"));
        assertEquals(all, pass(new RemoteAddrIs("f"), "10.0.0.0/8,127.0.0.0/8"));
        assertEquals(set(), pass(new RemoteAddrIsNot("f"), "127.0.0.1"));
        // An empty address list matches no client, so the message is stopped for everyone.
        assertEquals(set(), pass(new RemoteAddrIs("f"), ""));
        // The message is 1024 bytes: it is not greater than 1K but is greater than 1023, so the
        // test is strict and 1K counts as at least 1024.
        assertEquals(set(), pass(new SizeGreaterThan("f"), "1K"));
        assertEquals(all, pass(new SizeGreaterThan("f"), "1023"));
        assertEquals(all, pass(new HasHeader("f"), "x-test"));
        assertEquals(set(), pass(new HasHeader("f"), "X-Other"));
        assertEquals(set(), pass(new HasAttachment("f"), null));
        assertEquals(all, pass(new IsNotDSN("f"), null));
        // From here on the sender is empty: SenderIs passes no one, while IsNotDSN still passes
        // the message over SMTP.
        msg.put("getFrom", "");
        assertEquals(set(), pass(new SenderIs("f"), "alice@example.com"));
        assertEquals(all, pass(new IsNotDSN("f"), null));
        // With an empty sender and protocol LOCAL together, IsNotDSN stops the message.
        msg.put("getProtocol", "LOCAL");
        assertEquals(set(), pass(new IsNotDSN("f"), null));
        msg.put("getMimePart", "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\n\r\nx\r\n--b--\r\n");
        // A multipart/mixed body with one part counts as having an attachment, unlike the
        // text/plain body used before.
        assertEquals(all, pass(new HasAttachment("f"), null));
    }
}
