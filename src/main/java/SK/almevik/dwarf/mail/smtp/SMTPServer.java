package SK.almevik.dwarf.mail.smtp;

import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.MailHost;
import SK.almevik.dwarf.mail.MailServer;
import SK.almevik.dwarf.mail.mime.Address;
import SK.almevik.dwarf.mail.mime.MimeMessageBuilder;
import SK.almevik.dwarf.mail.mime.MimePart;
import SK.almevik.dwarf.mail.mime.MimePartBuilder;
import SK.almevik.dwarf.mail.smtp.proc.FailedDeliveryException;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentContext;
import SK.almevik.dwarf.mail.smtp.proc.MailAgentServer;
import SK.almevik.dwarf.mail.store.MailFlag;
import SK.almevik.dwarf.mail.store.MailFolder;
import SK.almevik.dwarf.mail.store.MailStore;
import SK.almevik.dwarf.mail.store.UserStore;
import SK.almevik.dwarf.mail.utils.MessageOutputStream;
import SK.almevik.dwarf.utils.io.FileUtils;
import SK.almevik.dwarf.utils.io.SafeLineReader;
import SK.almevik.dwarf.utils.io.SafePrintWriter;
import SK.almevik.dwarf.utils.queue.FIFOQueue;
import SK.almevik.dwarf.utils.queue.Queue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

/**
 * SMTP server. {@link SMTPHandler} receives each message and hands it to the queue of this
 * server, which keeps it in the spool directory and processes it on a thread of its own: the
 * mail agents of the child {@link MailAgentServer} run first, then each recipient is delivered
 * to its local mailbox or relayed by SMTP to the mail exchanger of its domain (or to
 * <tt>smartHost</tt>). Recipients that cannot be delivered yet stay <tt>DEFERRED</tt> and are
 * retried every <tt>queueInterval</tt> seconds; those of a <tt>deferredNodes</tt> domain wait
 * for <tt>ETRN</tt> or <tt>queue run</tt> <i>node</i>. Failures are reported to the sender by a
 * delivery status notification from the postmaster.
 *
 * <p>The server is the {@link MailAgentContext} of its mail agents.
 */
public class SMTPServer extends MailServer implements MailAgentContext {

    /**
     * Node of the first processing of a new message.
     */
    static final String PROCESS = "#process";

    /**
     * Node that stands for every node.
     */
    static final String ALL = "#all";

    /**
     * Protocol of the messages the server makes itself; they skip the preprocessing agents.
     */
    private static final String LOCAL = "LOCAL";

    private File spoolDir;

    private int queueInterval = SMTPConstants.SMTP_DEFAULT_QUEUE_INTERVAL;

    private String smartHost;

    private String[] etrnNodes = new String[0];

    private String[] deferredNodes = new String[0];

    private SMTPParameters params;

    private MailAgentServer agents;

    private InetAddress serverAddress;

    /**
     * Spooled messages keyed by SMTP id.
     */
    private final Map spool = new LinkedHashMap();

    /**
     * Pairs of message and node waiting for the queue thread.
     */
    private final Queue queue = new FIFOQueue();

    /**
     * Times of the last auto-replies, keyed by user and sender.
     */
    private final Map autoReplies = new HashMap();

    public SMTPServer(String name) {
        super(name);
        setHandlerClass(SMTPHandler.class);
    }

    /**
     * Sets the spool directory (required).
     */
    public void setSpoolDir(File dir) {
        spoolDir = dir;
    }

    /**
     * Sets the interval between retries of deferred recipients in seconds.
     */
    public void setQueueInterval(int seconds) {
        if (seconds <= 0) throw new IllegalArgumentException("Queue interval must be positive");
        queueInterval = seconds;
    }

    /**
     * Sets the host (<i>host</i>[<tt>:</tt><i>port</i>]) that every remote recipient is
     * relayed to instead of the mail exchanger of its domain.
     */
    public void setSmartHost(String host) {
        smartHost = host;
    }

    /**
     * Sets the nodes (domains) that clients may start with <tt>ETRN</tt>.
     */
    public void setEtrnNodes(String[] nodes) {
        etrnNodes = nodes;
    }

    /**
     * Sets the nodes (domains) whose mail is held until <tt>ETRN</tt> or <tt>queue run</tt>
     * <i>node</i>.
     */
    public void setDeferredNodes(String[] nodes) {
        deferredNodes = nodes;
    }

    /**
     * {@inheritDoc}
     * Prepares the spool directory and inits the mail agents with this server as their context.
     */
    public void init(Server parent) throws ServiceException {
        super.init(parent);
        params = (SMTPParameters) getParameters();
        if (params == null) throw new ServiceException("No SMTPParameters found");
        if (spoolDir == null) throw new ServiceException("No spool directory");
        try {
            FileUtils.prepareDirectory(spoolDir, false);
        } catch (IOException e) {
            throw new ServiceException("Error while preparing spool directory " + spoolDir, e);
        }
        try {
            serverAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            serverAddress = InetAddress.getLoopbackAddress();
        }
        List list = getServices(MailAgentServer.class);
        if (!list.isEmpty()) {
            agents = (MailAgentServer) list.get(0);
            try {
                agents.init((MailAgentContext) this);
            } catch (MailException e) {
                throw new ServiceException("Error while initializing mail agents", e);
            }
        }
    }

    /**
     * {@inheritDoc}
     * Reads the spool again and starts the queue thread.
     */
    public void start() throws ServiceException {
        super.start();
        String[] names = spoolDir.list();
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            if (!names[i].endsWith(".msg")) continue;
            String id = names[i].substring(0, names[i].length() - 4);
            if (!new File(spoolDir, id + ".env").exists()) {
                // content of a message that was never queued
                new File(spoolDir, names[i]).delete();
                continue;
            }
            try {
                // new recipients are processed at once, deferred ones when due
                enqueueMessage(FileSMTPMessage.load(spoolDir, id), new Node(ALL, false));
            } catch (MailException e) {
                log(LOG_ERROR, "Spooled message skipped", e);
            }
        }
        startThread(new Runnable() {
            public void run() {
                work();
            }
        }, getName() + " queue");
    }

    /**
     * {@inheritDoc}
     * Destroys the mail agents.
     */
    public void stop() {
        super.stop();
        if (agents != null) {
            try {
                agents.destroy();
            } catch (MailException e) {
                log(LOG_ERROR, "Error while destroying mail agents", e);
            }
        }
    }

    public String getHostName() {
        return params.getHostName();
    }

    public boolean isLocalHost(String host) {
        return host != null && getMailHost(host) != null;
    }

    /**
     * Returns <code>true</code> if the address belongs to a local host and its mailbox exists.
     */
    public boolean isLocalUser(String address) throws MailException {
        int i = address.lastIndexOf('@');
        if (i == -1 || !isLocalHost(address.substring(i + 1))) return false;
        return getMailStore(address).exists(getMailHostByUser(address).mapVirtualUser(address));
    }

    /**
     * Returns <code>true</code> if mail for the host is held until <tt>ETRN</tt>.
     */
    public boolean isDeferred(String host) {
        return contains(deferredNodes, host);
    }

    /**
     * Returns <code>true</code> if clients may start the node with <tt>ETRN</tt>.
     */
    public boolean isEtrnNode(String node) {
        return contains(etrnNodes, node);
    }

    public SMTPMessage getMessageInstance() {
        FileSMTPMessage msg = new FileSMTPMessage(spoolDir);
        msg.setProtocol(LOCAL);
        msg.setServerAddress(serverAddress);
        return msg;
    }

    /**
     * Expands a recipient of a local host: the aliases of its host and the forward addresses of
     * its user store, followed through the targets on local hosts; a target met again is not
     * expanded further.
     *
     * @return the addresses the recipient stands for, or an empty collection if it stands for
     *         itself
     */
    public Collection expandAlias(SMTPMessage message, Recipient recipient) throws MailException {
        List result = new ArrayList();
        Set seen = new HashSet();
        seen.add(recipient.getAddress().toLowerCase());
        expand(recipient, result, seen);
        if (result.size() == 1 && result.get(0).equals(recipient)) {
            return Collections.EMPTY_LIST;
        }
        return result;
    }

    private void expand(Recipient rcpt, List result, Set seen) throws MailException {
        String address = rcpt.getAddress();
        SMTPHost host = (SMTPHost) getMailHost(rcpt.getHost());
        String[] targets = null;
        if (host != null) {
            targets = host.expandAlias(rcpt.getUser());
            UserStore store = getUserStore(address);
            String user = host.mapVirtualUser(address);
            if (targets == null && store != null && store.exists(user)) {
                targets = store.getForwardAddress(user);
            }
        }
        if (targets == null || targets.length == 0) {
            result.add(rcpt);
            return;
        }
        for (int i = 0; i < targets.length; i++) {
            String target = targets[i].trim();
            if (target.length() == 0) continue;
            Recipient alias = rcpt.alias(target, rcpt.getHost());
            if (seen.add(alias.getAddress().toLowerCase())) {
                expand(alias, result, seen);
            } else if (!result.contains(alias)) {
                result.add(alias);
            }
        }
    }

    /**
     * Puts the message in the spool and queues it for the node.
     */
    public void enqueueMessage(SMTPMessage message, Node node) {
        synchronized (spool) {
            spool.put(message.getSMTPid(), message);
        }
        synchronized (queue) {
            queue.add(new Object[] { message, node });
            queue.notify();
        }
    }

    /**
     * Queues every spooled message for the node.
     *
     * @param node a domain, or <tt>#all</tt> for every node but the held ones
     * @param force if <code>true</code> the retry interval is ignored
     */
    public void runQueue(String node, boolean force) {
        Object[] messages;
        synchronized (spool) {
            messages = spool.values().toArray();
        }
        synchronized (queue) {
            for (int i = 0; i < messages.length; i++) {
                queue.add(new Object[] { messages[i], new Node(node.toLowerCase(), force) });
            }
            queue.notify();
        }
    }

    /**
     * Lists the spooled messages with their unfinished recipients, or with every recipient and
     * its latest delivery when <code>details</code> is set.
     */
    public void listMessages(boolean details, PrintWriter out) throws MailException {
        Object[] messages;
        synchronized (spool) {
            messages = spool.values().toArray();
        }
        if (messages.length == 0) {
            out.println("Mail queue is empty");
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat(SMTPConstants.SMTP_DEFAULT_QUEUE_DATE_FORMAT);
        out.println(SMTPUtils.alignLeft("Id", ' ', 26) + SMTPUtils.alignRight("Size", ' ', 10) + "  "
                + SMTPUtils.alignLeft("Date", ' ', 19) + "  Sender/Recipients");
        for (int i = 0; i < messages.length; i++) {
            SMTPMessage msg = (SMTPMessage) messages[i];
            out.println(SMTPUtils.alignLeft(msg.getSMTPid(), ' ', 26) + SMTPUtils.alignRight(String.valueOf(msg.getMessageSize()), ' ', 10)
                    + "  " + format.format(new Date(msg.getTime())) + "  <" + msg.getFrom() + ">");
            for (Iterator it = msg.getRecipients().iterator(); it.hasNext();) {
                Recipient r = (Recipient) it.next();
                if (!details && r.isFinished()) continue;
                String indent = SMTPUtils.alignLeft("", ' ', 38);
                out.println(indent + SMTPUtils.alignLeft(r.getStateString(), ' ', 10) + r.getAddress());
                Delivery d = r.getRecentDelivery();
                if (details && d != null) {
                    out.println(indent + format.format(new Date(d.getTime())) + "  " + d.getStatus() + " " + d.getMessage()
                            + (d.getNodeId() != null ? " [node " + d.getNodeId() + "]" : ""));
                }
            }
        }
        out.println("Total messages: " + messages.length);
    }

    /**
     * Adds the recipients to the message (expanding those of local hosts), spools it and queues
     * it for processing; being a message of this server it skips the preprocessing agents.
     */
    public void sendMessage(SMTPMessage smsg, Collection rcpts) throws IOException, MailException {
        for (Iterator it = rcpts.iterator(); it.hasNext();) {
            Recipient r = (Recipient) it.next();
            if (isLocalHost(r.getHost())) {
                smsg.addRecipient(r, expandAlias(smsg, r));
            } else {
                smsg.addRecipient(r);
            }
        }
        smsg.store();
        enqueueMessage(smsg, new Node(PROCESS, false));
    }

    /**
     * Sends the built message from its <tt>Sender</tt> (or <tt>From</tt>) address to its
     * <tt>To</tt> and <tt>Cc</tt> addresses.
     */
    public void sendMessage(MimeMessageBuilder mib) throws IOException, MailException {
        String from = mib.getHeader("Sender", null);
        if (from == null) from = mib.getHeader("From", null);
        send(mib, from == null ? "" : Address.parse(from)[0].getAddress(), mib.getRecipients());
    }

    private void send(MimeMessageBuilder mib, String from, Collection addresses) throws IOException, MailException {
        SMTPMessage msg = getMessageInstance();
        msg.setFrom(from);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mib.writeTo(out);
        msg.setContent(new ByteArrayInputStream(out.toByteArray()));
        List rcpts = new ArrayList();
        for (Iterator it = addresses.iterator(); it.hasNext();) {
            rcpts.add(new Recipient((String) it.next()));
        }
        sendMessage(msg, rcpts);
    }

    /**
     * Adds the message to a folder of the user (an address of a local host), creating the folder
     * if needed. The data stream is closed.
     *
     * @param from the envelope sender, for the log
     */
    public void storeMessage(String user, String folder, String from, InputStream data) throws IOException, MailException {
        try {
            String local = getMailHostByUser(user).mapVirtualUser(user);
            MailFolder f = getMailStore(user).getDefaultFolder(local).getFolder(folder);
            if (!f.exists()) f.create();
            Set flags = new HashSet();
            flags.add(MailFlag.RECENT);
            f.addMessage(System.currentTimeMillis(), flags, data);
            log(LOG_XFER, "Message stored [from=<" + from + ">, user=" + user + ", folder=" + folder + "]");
        } finally {
            data.close();
        }
    }

    /**
     * The queue thread: processes the queued messages and runs the whole queue every
     * <tt>queueInterval</tt> seconds.
     */
    private void work() {
        long next = System.currentTimeMillis() + queueInterval * 1000L;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Object[] entry;
                synchronized (queue) {
                    entry = (Object[]) queue.get();
                    long wait = next - System.currentTimeMillis();
                    if (entry == null && wait > 0) {
                        queue.wait(wait);
                        continue;
                    }
                }
                if (entry != null) {
                    process((SMTPMessage) entry[0], (Node) entry[1]);
                }
                if (System.currentTimeMillis() >= next) {
                    next = System.currentTimeMillis() + queueInterval * 1000L;
                    runQueue(ALL, false);
                }
            }
        } catch (InterruptedException e) {
            // server stopped
        }
    }

    /**
     * Processes the message for the node: runs the mail agents when the message is new (or
     * they failed before), delivers the selected recipients, reports the finished ones and
     * removes a finished message from the spool.
     */
    private void process(SMTPMessage msg, Node node) {
        try {
            synchronized (spool) {
                if (spool.get(msg.getSMTPid()) != msg) return;
            }
            long now = System.currentTimeMillis();
            List selected = new ArrayList();
            boolean runAgents = false;
            for (Iterator it = msg.getRecipients().iterator(); it.hasNext();) {
                Recipient r = (Recipient) it.next();
                if (!r.isFinished() && isSelected(r, node, now)) {
                    selected.add(r);
                    runAgents |= r.getState() == Recipient.NEW || PROCESS.equals(r.getRecentDelivery().getNodeId());
                }
            }
            if (selected.isEmpty()) return;
            boolean agentsOk = !runAgents || agents == null || runAgents(msg, selected);
            Map relays = new HashMap();
            for (Iterator it = selected.iterator(); agentsOk && it.hasNext();) {
                Recipient r = (Recipient) it.next();
                String host = r.getHost();
                if (r.isFinished()) continue;
                if (isLocalHost(host)) {
                    deliver(msg, r);
                } else if (isDeferred(host) && !host.equals(node.getId())) {
                    if (r.getState() == Recipient.NEW) record(r, Recipient.DEFERRED, "4.4.0", "Held for node " + host, host);
                } else {
                    List list = (List) relays.get(host);
                    if (list == null) relays.put(host, list = new ArrayList());
                    list.add(r);
                }
            }
            for (Iterator it = relays.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                relay(msg, (String) e.getKey(), (List) e.getValue());
            }
            List notices = new ArrayList();
            for (Iterator it = selected.iterator(); it.hasNext();) {
                Recipient r = (Recipient) it.next();
                if (wantsNotice(r)) notices.add(r);
            }
            if (!notices.isEmpty() && msg.getFrom().length() > 0) {
                sendNotification(msg, notices);
            }
            if (msg.isFinished()) {
                synchronized (spool) {
                    spool.remove(msg.getSMTPid());
                }
                ((FileSMTPMessage) msg).delete();
            } else {
                msg.storeRecipients();
            }
        } catch (Exception e) {
            log(LOG_ERROR, "Error while processing message " + msg, e);
        }
    }

    /**
     * A recipient is processed when it is new, or when it is deferred, due (or forced) and
     * waits at the node (<tt>#all</tt>: at any node but a held one).
     */
    private boolean isSelected(Recipient r, Node node, long now) {
        if (r.getState() == Recipient.NEW) return true;
        Delivery d = r.getRecentDelivery();
        if (!node.isForce() && now - d.getTime() < queueInterval * 1000L) return false;
        if (ALL.equals(node.getId())) return !isDeferred(d.getNodeId());
        return node.getId().equals(d.getNodeId());
    }

    /**
     * Runs the mail agents (preprocessing only for messages from clients); when they fail, the
     * recipients are deferred for the next queue run.
     *
     * @return <code>false</code> if the agents failed
     */
    private boolean runAgents(SMTPMessage msg, List rcpts) {
        try {
            if (!LOCAL.equals(msg.getProtocol())) agents.preprocess(msg, rcpts);
            agents.postprocess(msg, rcpts);
            return true;
        } catch (Exception e) {
            log(LOG_ERROR, "Mail agent failed on message " + msg + ", recipients deferred", e);
            for (Iterator it = rcpts.iterator(); it.hasNext();) {
                Recipient r = (Recipient) it.next();
                if (!r.isFinished()) record(r, Recipient.DEFERRED, "4.3.0", "Mail agent " + e.getMessage() + " failed", PROCESS);
            }
            return false;
        }
    }

    /**
     * Delivers the message to the INBOX of a local recipient and answers from its
     * <tt>.autoreply</tt>.
     */
    private void deliver(SMTPMessage msg, Recipient r) {
        String address = r.getAddress();
        try {
            MailStore store = getMailStore(address);
            String user = getMailHostByUser(address).mapVirtualUser(address);
            if (!store.exists(user)) {
                try {
                    store.getDefaultFolder(user);
                } catch (MailException e) {
                    throw new FailedDeliveryException(Recipient.FAILED, "5.1.1", "User unknown: " + address, e);
                }
            }
            storeMessage(address, MailFolder.INBOX, msg.getFrom(), msg.getInputStream());
            record(r, Recipient.DELIVERED, "2.0.0", "Delivered to mailbox", null);
            autoReply(msg, address, user);
        } catch (FailedDeliveryException e) {
            record(r, e.getType(), e.getCode(), e.getStatus(), null);
        } catch (Exception e) {
            log(LOG_ERROR, "Delivery to " + address + " deferred", e);
            record(r, Recipient.DEFERRED, "4.2.0", "Delivery failed: " + e.getMessage(), r.getHost());
        }
    }

    /**
     * Answers the sender from the user's <tt>.autoreply</tt>, at most once a day for each
     * sender, and never to bounces, automatic messages or lists.
     */
    private void autoReply(SMTPMessage msg, String address, String user) throws IOException, MailException {
        String from = msg.getFrom();
        UserStore store = getUserStore(address);
        if (from.length() == 0 || store == null || !store.exists(user)) return;
        InputStream in = store.getAutoReply(user);
        if (in == null) return;
        try {
            MimePart part = msg.getMimePart();
            String auto = part.getHeader("Auto-Submitted", null);
            String precedence = part.getHeader("Precedence", null);
            if (auto != null && !auto.trim().equalsIgnoreCase("no")
                    || precedence != null && precedence.trim().toLowerCase().matches("bulk|junk|list")) {
                return;
            }
            String key = address.toLowerCase() + " " + from.toLowerCase();
            long now = System.currentTimeMillis();
            synchronized (autoReplies) {
                Long last = (Long) autoReplies.get(key);
                if (last != null && now - last.longValue() < SMTPConstants.SMTP_DEFAULT_AUTOREPLY_DELAY) return;
                autoReplies.put(key, Long.valueOf(now));
            }
            MimeMessageBuilder mb = new MimeMessageBuilder();
            mb.setFrom(address);
            mb.setTo(from);
            String subject = part.getHeader("Subject", null);
            mb.setSubject("Auto: " + (subject == null ? "" : subject.trim()));
            String id = part.getHeader("Message-Id", null);
            if (id != null) mb.setHeader("In-Reply-To", id.trim());
            mb.setHeader("Auto-Submitted", "auto-replied");
            mb.setContent(in, "text/plain", "quoted-printable");
            send(mb, "", Collections.singleton(from));
        } finally {
            in.close();
        }
    }

    /**
     * Relays the message by SMTP to the recipients of one domain. A recipient refused with 5xx
     * fails; one refused with 4xx, or all when the connection fails, is deferred at the domain.
     */
    private void relay(SMTPMessage msg, String domain, List rcpts) {
        List pending = new ArrayList(rcpts);
        List accepted = new ArrayList();
        Socket socket = null;
        try {
            socket = connect(domain);
            SafeLineReader in = new SafeLineReader(new BufferedInputStream(socket.getInputStream()), true,
                    SMTPConstants.SMTP_MAX_REPLY_LINE_LENGTH, "ISO8859_1");
            OutputStream os = new BufferedOutputStream(socket.getOutputStream());
            SafePrintWriter out = new SafePrintWriter(os, true, "ISO8859_1", "\r\n");
            command(in, out, null, '2');
            try {
                command(in, out, "EHLO " + getHostName(), '2');
            } catch (FailedDeliveryException e) {
                command(in, out, "HELO " + getHostName(), '2');
            }
            command(in, out, "MAIL FROM:<" + msg.getFrom() + ">", '2');
            for (Iterator it = rcpts.iterator(); it.hasNext();) {
                Recipient r = (Recipient) it.next();
                try {
                    command(in, out, "RCPT TO:<" + r.getAddress() + ">", '2');
                    accepted.add(r);
                } catch (FailedDeliveryException e) {
                    record(r, e.getType(), e.getCode(), e.getStatus(), domain);
                    pending.remove(r);
                } catch (SMTPException e) {
                    record(r, Recipient.DEFERRED, status(e), e.getMessage(), domain);
                    pending.remove(r);
                }
            }
            if (!accepted.isEmpty()) {
                command(in, out, "DATA", '3');
                MessageOutputStream data = new MessageOutputStream(os);
                InputStream content = msg.getInputStream();
                try {
                    byte[] buf = new byte[4096];
                    int read;
                    while ((read = content.read(buf)) >= 0) {
                        data.write(buf, 0, read);
                    }
                } finally {
                    content.close();
                }
                data.finish();
                String reply = command(in, out, null, '2');
                for (Iterator it = accepted.iterator(); it.hasNext();) {
                    Recipient r = (Recipient) it.next();
                    record(r, Recipient.RELAYED, "2.0.0", reply, domain);
                    pending.remove(r);
                }
            }
            command(in, out, "QUIT", '2');
        } catch (FailedDeliveryException e) {
            for (Iterator it = pending.iterator(); it.hasNext();) {
                record((Recipient) it.next(), e.getType(), e.getCode(), e.getStatus(), domain);
            }
        } catch (IOException e) {
            String text = e.getMessage() != null ? e.getMessage() : e.toString();
            for (Iterator it = pending.iterator(); it.hasNext();) {
                record((Recipient) it.next(), Recipient.DEFERRED, status(e), text, domain);
            }
        } finally {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Connects to <tt>smartHost</tt>, or else to the first mail exchanger of the domain that
     * answers.
     */
    private Socket connect(String domain) throws IOException, FailedDeliveryException {
        String[] hosts;
        int port = 25;
        if (smartHost != null) {
            int i = smartHost.lastIndexOf(':');
            hosts = new String[] { i == -1 ? smartHost : smartHost.substring(0, i) };
            if (i != -1) port = Integer.parseInt(smartHost.substring(i + 1));
        } else {
            hosts = lookupMX(domain);
        }
        int timeout = params.getClientTimeout() * 1000;
        IOException failure = null;
        for (int i = 0; i < hosts.length; i++) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(hosts[i], port), timeout);
                socket.setSoTimeout(timeout);
                return socket;
            } catch (IOException e) {
                socket.close();
                failure = new IOException("Connection to " + hosts[i] + ":" + port + " failed: " + e.getMessage());
            }
        }
        throw failure;
    }

    /**
     * Returns the mail exchangers of the domain by preference, found through JNDI's
     * <tt>dns:</tt> provider, or the domain itself when it has none.
     *
     * @throws FailedDeliveryException if the domain does not exist
     */
    static String[] lookupMX(String domain) throws FailedDeliveryException {
        try {
            Attribute mx = new InitialDirContext().getAttributes("dns:/" + domain, new String[] { "MX" }).get("MX");
            if (mx != null && mx.size() > 0) {
                List list = new ArrayList();
                for (NamingEnumeration e = mx.getAll(); e.hasMore();) {
                    list.add(e.next().toString().trim().split("\\s+"));
                }
                Collections.sort(list, new Comparator() {
                    public int compare(Object a, Object b) {
                        return Integer.parseInt(((String[]) a)[0]) - Integer.parseInt(((String[]) b)[0]);
                    }
                });
                String[] hosts = new String[list.size()];
                for (int i = 0; i < hosts.length; i++) {
                    String host = ((String[]) list.get(i))[1];
                    hosts[i] = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
                }
                return hosts;
            }
        } catch (NameNotFoundException e) {
            throw new FailedDeliveryException(Recipient.FAILED, "5.1.2", "Domain not found: " + domain, e);
        } catch (NamingException e) {
            // no DNS answer: fall back to the host's own address
        }
        return new String[] { domain };
    }

    /**
     * Sends the command (unless <code>null</code>) and reads the reply.
     *
     * @param ok the first digit of the expected reply
     * @return the reply
     * @throws FailedDeliveryException on a 5xx reply
     * @throws SMTPException on any other unexpected reply
     */
    private static String command(SafeLineReader in, SafePrintWriter out, String command, char ok)
            throws IOException, FailedDeliveryException {
        if (command != null) {
            out.println(command);
            out.flush();
        }
        String reply = readReply(in);
        if (reply.charAt(0) == ok) return reply;
        SMTPException e = new SMTPException(reply);
        if (reply.charAt(0) == '5') {
            String code = e.getEnhancedStatusCode();
            throw new FailedDeliveryException(Recipient.FAILED, code != null ? code : "5.0.0", reply);
        }
        throw e;
    }

    /**
     * Reads an SMTP reply; the text of a multiline reply is joined with spaces, without the
     * enhanced status codes of its later lines.
     *
     * @return the reply code and text, e.g. <tt>250 2.0.0 OK</tt>
     * @throws IOException if the connection ends or the reply is malformed
     */
    static String readReply(SafeLineReader in) throws IOException {
        StringBuffer text = new StringBuffer();
        for (;;) {
            String line = in.readLine();
            if (line == null) throw new IOException("Connection closed by remote host");
            if (!line.matches("[2-5]\\d\\d([ -].*)?")) throw new IOException("Invalid reply: " + line);
            if (line.length() > 4 && text.length() > 0) {
                // later lines repeat the enhanced status code
                text.append(' ').append(line.substring(4).replaceFirst("^[245]\\.\\d{1,3}\\.\\d{1,3} ", ""));
            } else if (line.length() > 4) {
                text.append(line.substring(4));
            }
            if (line.length() == 3 || line.charAt(3) == ' ') {
                return text.length() == 0 ? line.substring(0, 3) : line.substring(0, 3) + " " + text;
            }
        }
    }

    private static String status(IOException e) {
        String code = e instanceof SMTPException ? ((SMTPException) e).getEnhancedStatusCode() : null;
        return code != null ? code : "4.4.1";
    }

    /**
     * Sends the sender a delivery status notification about the recipients.
     */
    private void sendNotification(SMTPMessage msg, List rcpts) {
        try {
            boolean failed = false;
            StringBuffer text = new StringBuffer("This is the mail system at host ").append(getHostName())
                    .append(".\r\n\r\nThe delivery status of your message to these recipients:\r\n\r\n");
            StringBuffer status = new StringBuffer("Reporting-MTA: dns; ").append(getHostName()).append("\r\n");
            if (msg.getDSNEnvid() != null) status.append("Original-Envelope-Id: ").append(msg.getDSNEnvid()).append("\r\n");
            status.append("Arrival-Date: ").append(msg.getDate()).append("\r\n");
            for (Iterator it = rcpts.iterator(); it.hasNext();) {
                Recipient r = (Recipient) it.next();
                Delivery d = r.getRecentDelivery();
                String action = r.getState() == Recipient.DELIVERED ? "delivered" : r.getState() == Recipient.RELAYED ? "relayed" : "failed";
                failed |= action.equals("failed");
                text.append("<").append(r.getAddress()).append(">: ").append(action).append(", ").append(d.getMessage()).append("\r\n");
                status.append("\r\nFinal-Recipient: rfc822; ").append(r.getAddress()).append("\r\n");
                if (r.getORcpt() != null) status.append("Original-Recipient: ").append(r.getORcpt()).append("\r\n");
                status.append("Action: ").append(action).append("\r\nStatus: ").append(d.getStatus()).append("\r\n");
                status.append("Diagnostic-Code: smtp; ").append(d.getMessage()).append("\r\n");
                status.append("Last-Attempt-Date: ").append(SMTPUtils.formatSMTPDate(new Date(d.getTime()))).append("\r\n");
            }
            MimeMessageBuilder mb = new MimeMessageBuilder();
            mb.setFrom("Mail Delivery Subsystem <" + params.getPostmasterAddress() + ">");
            mb.setTo(msg.getFrom());
            mb.setSubject("Delivery Status Notification (" + (failed ? "Failure" : "Success") + ")");
            mb.setHeader("Auto-Submitted", "auto-replied");
            MimePartBuilder part = new MimePartBuilder();
            part.setContent(text.toString());
            mb.addMimePart(part);
            part = new MimePartBuilder();
            part.setContent(new ByteArrayInputStream(status.toString().getBytes("ISO8859_1")), "message/delivery-status", "7bit");
            mb.addMimePart(part);
            part = new MimePartBuilder();
            if ("HDRS".equals(msg.getDSNRet())) {
                part.setContent(new ByteArrayInputStream(headers(msg)), "text/rfc822-headers", "7bit");
            } else {
                part.setContent(msg.getInputStream(), "message/rfc822", "7bit");
            }
            mb.addMimePart(part);
            mb.setContentType("multipart/report; report-type=delivery-status");
            send(mb, "", Collections.singleton(msg.getFrom()));
        } catch (Exception e) {
            log(LOG_ERROR, "Error while sending delivery status notification for message " + msg, e);
        }
    }

    /**
     * Returns the header of the message.
     */
    private static byte[] headers(SMTPMessage msg) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SafeLineReader in = new SafeLineReader(msg.getInputStream(), false, 0, "ISO8859_1");
        try {
            String line;
            while ((line = in.readLine()) != null && line.length() > 0) {
                out.write((line + "\r\n").getBytes("ISO8859_1"));
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Failed and rejected recipients are reported unless their NOTIFY excludes FAILURE;
     * delivered and relayed ones only when it asks for SUCCESS.
     */
    static boolean wantsNotice(Recipient r) {
        String notify = r.getNotify();
        switch (r.getState()) {
            case Recipient.FAILED:
            case Recipient.REJECTED:
                return notify == null || notify.indexOf("FAILURE") != -1;
            case Recipient.DELIVERED:
            case Recipient.RELAYED:
                return notify != null && notify.indexOf("SUCCESS") != -1;
        }
        return false;
    }

    private static void record(Recipient r, int state, String status, String message, String nodeId) {
        r.addDelivery(new Delivery(System.currentTimeMillis(), status, message, nodeId), state);
    }

    private static boolean contains(String[] nodes, String node) {
        for (int i = 0; node != null && i < nodes.length; i++) {
            if (nodes[i].equalsIgnoreCase(node)) return true;
        }
        return false;
    }
}
