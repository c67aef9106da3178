package SK.almevik.dwarf.mail.pop;

import SK.almevik.dwarf.IllegalServiceClassException;
import SK.almevik.dwarf.Reportable;
import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.auth.AuthId;
import SK.almevik.dwarf.auth.CheckPermissionAction;
import SK.almevik.dwarf.auth.login.BasicCallbackHandler;
import SK.almevik.dwarf.log.Log;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.MailHost;
import SK.almevik.dwarf.mail.auth.MailPermission;
import SK.almevik.dwarf.mail.store.ACLStore;
import SK.almevik.dwarf.mail.store.MailFlag;
import SK.almevik.dwarf.mail.store.MailFolder;
import SK.almevik.dwarf.mail.store.MailMessage;
import SK.almevik.dwarf.mail.store.MailStore;
import SK.almevik.dwarf.mail.store.event.MailEvent;
import SK.almevik.dwarf.mail.store.event.MailEventListener;
import SK.almevik.dwarf.mail.utils.LoggedReader;
import SK.almevik.dwarf.mail.utils.LoggedWriter;
import SK.almevik.dwarf.mail.utils.MessageOutputStream;
import SK.almevik.dwarf.mail.utils.TopOutputStream;
import SK.almevik.dwarf.tcpip.TCPHandler;
import SK.almevik.dwarf.utils.BASE64;
import SK.almevik.dwarf.utils.queue.FIFOQueue;
import SK.almevik.dwarf.utils.queue.Queue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.AccessControlException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * POP3 service connection handler.
 */
public class POPHandler
extends TCPHandler
implements Reportable, MailEventListener
{
    // -- Static section ---------------------------------------------------

    /**
     * A command signature ("handler methods signature") for reflection.
     */
    private static final Class[] COMMAND_SIGNATURE = new Class[] {
        StringTokenizer.class
    };

    // -- Non-static section -----------------------------------------------

    // Instance fields
    // ~~~~~~~~~~~~~~~
    private String         serverInfo;
    private POPServer      server;
    private POPParameters  params;
    private InetAddress    clientAddress;
    private Queue          eventQueue;
    private Socket         socket;
    private LoggedReader   in;
    private LoggedWriter   out;
    private String         username;
    private String         localUser;
    private Subject        subject;
    private AuthId         authId;
    private MailFolder     folder;
    private ACLStore       aclStore;
    private String         command;

    /**
     * Initialize a POP3 service connection handler.
     */
    public POPHandler(String name) {
        super(name);
    }

    /**
     * Initialize a POP3 service connection handler.
     *
     * @param   parent          the POP3 server information source
     *
     * @exception   ServiceException
     *              if invalid service class is given
     */
    public void init(Server parent)
    throws ServiceException {
        if (!(parent instanceof POPServer))
            throw new IllegalServiceClassException(POPServer.class);
        super.init(parent);

        // Get service and server object
        server = (POPServer) parent;
        params = (POPParameters) getParameters();

        // Initialize server information string
        Package pkg = getClass().getPackage();
        serverInfo = params.getSendServerInfo()
            ? pkg.getImplementationTitle() + " " + pkg.getImplementationVersion()
            : "POP3 service";

        // Initialize mail event queue
        eventQueue = new FIFOQueue();
    }

    /**
     * Handle mail event.
     * This method implements the <code>MailEventListener</code> interface.
     *
     * @param   e               the mail event
     */
    public void handleMailEvent(MailEvent e) {
        if (folder != null) {
            MailFolder source = e.getSourceFolder();
            if (source == folder || (username.equals(e.getUser()) &&
              folder.getFullName().equals(source.getFullName())))
                synchronized (eventQueue) {
                    eventQueue.add(e);
                }
        }
    }

    /**
     * Report current state of the service connection handler.
     * This method implements the <code>Reportable</code> interface.
     *
     * @return  the current handler state report
     */
    public String report() {
        StringBuffer sb = new StringBuffer(getName()).append(": ");
        if (getState(2)) {
            InetAddress addr = clientAddress;
            String cmd = command;
            if (addr == null)
                sb.append('_');
            else {
                sb.append(addr.getHostAddress());
                if (cmd != null)
                    sb.append(' ').append(cmd);
            }
        }
        else
            sb.append('x');
        return sb.toString();
    }

    /**
     * Release all resources associated with the service connection handler.
     */
    protected void finish() {
        super.finish();
        try {
            if (folder != null) {
                MailHost host = server.getMailHostByUser(username);
                host.logout(authId, subject);

                // Log user logout
                log(
                    LOG_INFO,
                    "User logout [user=" + username +
                        ", client=" + clientAddress + "]"
                );
                if (folder.isOpen())
                    folder.close(false);
            }
        }
        catch (Exception e) {
            log(LOG_ERROR, "Exception", e);
        }
    }

    /**
     * POP3 client request main processing method.
     *
     * @param   socket          the connection socket
     */
    protected void handle(Socket socket) {
        boolean done = false;
        this.socket = socket;
        clientAddress = socket.getInetAddress();
        try {
            // Set socket timeout
            socket.setSoTimeout(params.getClientTimeout() * 1000);
            in = new LoggedReader(
                getLogger(),
                "pop.protocol",
                getName() + " < ",
                socket.getInputStream(),
                POPConstants.POP_MAX_COMMAND_LINE_LENGTH
            );
            out = new LoggedWriter(
                getLogger(),
                "pop.protocol",
                getName() + " > ",
                socket.getOutputStream()
            );

            // Output connect string
            out.println("+OK " + serverInfo + " ready");

            // Wait for client commands
            while (!done) {
                String line = in.readLine();
                StringTokenizer st = new StringTokenizer(line);

                // Resolve command
                command = st.hasMoreTokens() ? st.nextToken() : "";
                try {
                    Method method = getClass().getDeclaredMethod(
                        command.toLowerCase(),
                        COMMAND_SIGNATURE
                    );

                    // Process command
                    Boolean result = (Boolean) method.invoke(
                        this,
                        new Object[] { st }
                    );

                    // Log request
                    if (Log.getDebug("pop"))
                        log(
                            LOG_DEBUG,
                            (username != null ? username : "-") +
                                " [client=" + clientAddress +
                                ", cmd=" + command +
                                "]"
                        );

                    done = result.booleanValue();
                }
                catch (InvocationTargetException e) {
                    Throwable target = e.getTargetException();
                    log(LOG_ERROR, "Invocation exception", target);
                    out.println("-ERR " + target.getMessage());
                }
                catch (NoSuchMethodException e) {
                    out.println("-ERR Unknown command: \"" + command + "\"");
                }
                finally {
                    command = null;
                }
            }
        }
        catch (InterruptedIOException e) {
            // Log notice
            if (Log.getDebug("pop")) {
                log(
                    LOG_DEBUG,
                    getName() + ": " + "Connection closed [client=" +
                        clientAddress +
                        ", cause=" + e.getMessage() +
                        "]"
                );
            }
        }
        catch (Exception e) {
            try {
                log(LOG_ERROR, "Unknown exception in POP3 session", e);
                out.println("-ERR " + e.getMessage());
            }
            catch (Exception ne) {
                // Ignore
            }
        }
        finally {
            try {
                if (folder != null) {
                    if (folder.isOpen())
                        folder.close(false);
                    MailHost host = server.getMailHostByUser(username);
                    host.logout(authId, subject);

                    // Log user logout
                    log(
                        LOG_INFO,
                        "User logout [user=" + username +
                            ", client=" + clientAddress + "]"
                    );

                    // Remove this handler as event listener
                    server.getMailStore(username).removeMailEventListener(this);
                }
                socket.close();
            }
            catch (Exception ne) {
                log(LOG_ERROR, "Nested exception", ne);
            }

            // Cleanup
            eventQueue.clear();
            socket = null;
            in = null;
            out = null;
            clientAddress = null;
            username = null;
            localUser = null;
            folder = null;
            subject = null;
            authId = null;
            aclStore = null;
        }
    }

    /**
     * Handle mail events.
     *
     * @exception   IOException
     *              if a client communications error occurs
     * @exception   MailException
     *              if a mail storage exception occurs
     */
    private void handleMailEvents()
    throws IOException, MailException {
        MailEvent event = null;
        while (true) {
            synchronized (eventQueue) {
                event = (MailEvent) eventQueue.get();
            }
            if (event == null)
                break;
            if (folder != event.getSource())
                folder.handleMailEvent(event);
        }
    }

    /**
     * CAPA command handler.
     *
     * @param   args
     *
     * @exception   IOException
     *              if a client communications error occurs
     */
    private boolean capa(StringTokenizer args)
    throws IOException {
        out.println("+OK Capability list follows");
        out.println("AUTH-RESP-CODE");

        // Find out if is SSL socket
        boolean secure = socket instanceof SSLSocket;

        // Iterate extensions
        String[] extensions = params.getExtensions();
        for (int i = 0; i < extensions.length; i++) {
            String ext = extensions[i].toUpperCase();

            // Skip unsupported if not secure
            if (ext.equals("STLS") && (!server.isSSLConfigured() || secure))
                continue;
            if (ext.equals("USER") && params.getInsecureLoginDisabled()
              && !secure)
                continue;

            // Special handling for SASL
            if (ext.equals("SASL")) {
                StringBuffer sb = new StringBuffer();

                // Generate list of supported SASL authentication methods
                boolean disabled = params.getInsecureLoginDisabled();
                String[] methods = params.getAuthMethods();
                for (int j = 0; j < methods.length; j++) {
                    String m = methods[j];

                    // Skip unsupported if not secure
                    if ((m.equalsIgnoreCase("LOGIN") || m.equalsIgnoreCase("PLAIN"))
                      && disabled && !secure)
                        continue;
                    sb.append(' ').append(m);
                }
                if (sb.length() <= 0)
                    continue;

                // Alter extension string
                ext += sb;
            }

            // Output extension string
            out.println(ext);
        }
        out.println(".");
        return false;
    }

    /**
     * STLS command handler.
     *
     * @param   args
     *
     * @exception   IOException
     *              if a client communications error occurs
     */
    private boolean stls(StringTokenizer args)
    throws IOException {
        if (!params.containsExtension("STLS"))
            throw new POPException("Invalid command: STLS");
        if (socket instanceof SSLSocket)
            throw new POPException("TLS is active already");

        out.println("+OK Begin TLS negotiation");

        // Create wrapper SSL socket for given socket
        SSLSocket sslSocket = (SSLSocket) server.createSSLSocket(socket, false);

        // Negotiate in server mode
        sslSocket.setUseClientMode(false);
        sslSocket.startHandshake();

        // Switch to SSL socket
        socket = sslSocket;

        // Reinitialize connections
        socket.setSoTimeout(params.getClientTimeout() * 1000);
        in = new LoggedReader(
            getLogger(),
            "pop.protocol",
            getName() + " < ",
            socket.getInputStream(),
            POPConstants.POP_MAX_COMMAND_LINE_LENGTH
        );
        out = new LoggedWriter(
            getLogger(),
            "pop.protocol",
            getName() + " > ",
            socket.getOutputStream()
        );
        return false;
    }

    /**
     * AUTH command handler.
     *
     * @param   args
     *
     * @exception   IOException
     *              if a client communications error occurs
     * @exception   MailException
     *              if a mail storage exception occurs
     */
    private boolean auth(StringTokenizer args)
    throws IOException, MailException {
        if (!params.containsExtension("SASL"))
            throw new POPException("Invalid command: AUTH");
        if (username != null || folder != null)
            throw new POPException("Invalid command: AUTH");

        // Handle broken clients
        if (args.countTokens() < 1) {
            if (!params.getEnableBrokenAUTH())
                throw new POPException("Invalid command arguments");

            // Find out if is SSL socket
            boolean secure = socket instanceof SSLSocket;

            // Get insecure login flag
            boolean disabled = params.getInsecureLoginDisabled();

            // Output list of available authentication methods
            StringBuffer sb = new StringBuffer();
            String[] methods = params.getAuthMethods();
            for (int i = 0; i < methods.length; i++) {
                String m = methods[i];

                // Skip unsupported if not secure
                if ((m.equalsIgnoreCase("LOGIN") || m.equalsIgnoreCase("PLAIN"))
                  && disabled && !secure)
                    continue;

                if (i > 0)
                    sb.append(' ');
                sb.append(m);
            }
            out.println("+OK Supported SASL mechanisms");
            out.println(sb.toString());
            out.println(".");
            return false;
        }

        // Process authentication request
        String method = args.nextToken().toUpperCase();
        if (!params.containsAuthMethod(method))
            throw new POPException("Unsupported authentication method: " + method);
        if (params.getInsecureLoginDisabled() && !(socket instanceof SSLSocket))
            throw new POPException("Insecure login disabled");

        // Do authentication challange
        boolean login = method.equals("LOGIN");
        out.println("+" + (login ? " VXNlcm5hbWU6" : ""));

        // Read user response
        String line = in.readLine();

        // Decode BASE64
        line = new String(BASE64.decode(line));

        // Process authentication request
        String password = null;
        if (login) {
            username = line;
            out.println("+ UGFzc3dvcmQ6");

            // Read password authorization response
            line = in.readLine();

            // Decode BASE64
            password = new String(BASE64.decode(line));
        }
        else {
            StringTokenizer st = new StringTokenizer(line, "\u0000");   // NUL separated
            if (st.countTokens() == 3)
                st.nextToken();                 // Skip authorization identity
            username = st.nextToken();
            password = st.nextToken();
        }
        login(password, method);
        return false;
    }

    /**
     * USER command handler.
     *
     * @param   args
     *
     * @exception   IOException
     *              if a client communications error occurs
     */
    private boolean user(StringTokenizer args)
    throws IOException {
        if (!params.containsExtension("USER") || username != null || folder != null)
            throw new POPException("Invalid command: USER");
        if (params.getInsecureLoginDisabled() && !(socket instanceof SSLSocket))
            throw new POPException("Insecure login disabled");
        if (args.countTokens() < 1)
            throw new POPException("Invalid command arguments");

        // Handle new client
        username = args.nextToken();
        out.println("+OK Password required for user \"" + username + "\"");
        return false;
    }

    /**
     * PASS command handler.
     *
     * @param   args
     *
     * @exception   IOException
     *              if a client communications error occurs
     * @exception   MailException
     *              if a mail storage exception occurs
     */
    private boolean pass(StringTokenizer args)
    throws IOException, MailException {
        if (!params.containsExtension("USER") || username == null
          || folder != null)
            throw new POPException("Invalid command: PASS");
        if (args.countTokens() < 1)
            throw new POPException("Invalid command arguments");

        // Build password string
        String password = args.nextToken();
        while (args.hasMoreTokens())    // Ignore multiple whitespaces
            password += " " + args.nextToken();

        // Log user in
        login(password, "USER");
        return false;
    }

    /**
     * Log the user in.
     *
     * @param   password        the password
     * @param   method          the authentication method
     *
     * @exception   IOException
     *              if a client communications error occurs
     * @exception   MailException
     *              if a mail storage exception occurs
     */
    private void login(String password, String method)
    throws IOException, MailException {
        try {
            // Login user
            subject = new Subject();
            MailHost host = server.getMailHostByUser(username);
            localUser = host.mapVirtualUser(username);
            authId = host.login(
                subject,
                new BasicCallbackHandler(localUser, password.toCharArray())
            );

            // Log user login
            log(
                LOG_INFO,
                "User login [user=" + username +
                    ", local=" + localUser +
                    ", client=" + clientAddress +
                    ", method=" + method +
                    "]"
            );

            // Get mail host default INBOX folder
            MailStore store = server.getMailStore(username);
            MailFolder defaultFolder = store.getDefaultFolder(localUser);
            MailFolder openFolder = defaultFolder.getFolder("INBOX");
            if (!openFolder.exists())
                openFolder.create();

            // Create new ACL store if requested
            if (params.getCheckACL()) {
                aclStore = server.getACLStore(username);
                if (aclStore != null) {
                    // Add "INBOX" permission if user has none
                    MailPermission[] perms = aclStore.getPermissions(localUser);
                    if (perms.length == 0 && params.getUpdateACL())
                        aclStore.addPermission(
                            localUser,
                            new MailPermission("INBOX", "rd")
                        );
                }
            }

            // Get mail host INBOX permission
            String mailbox = openFolder.getFullName();
            if (!hasRights(mailbox, "r"))
                throw new POPException("Access denied by ACL");

            // Open the mailbox (writable only with delete rights) and get message info
            openFolder.open(hasRights(mailbox, "d") ? MailFolder.READ_WRITE : MailFolder.READ_ONLY);
            openFolder.getNewMessages();

            // Set default session folder
            folder = openFolder;

            // Output informational message
            int count = folder.getMessageCount(MailFlag.DELETED, false);
            long size = folder.getSize(MailFlag.DELETED, false);
            out.println(
                "+OK User \"" + username + "\" has " + count + " messages " +
                    "(" + size + " octets)"
            );

            // Add our mail event listener
            server.getMailStore(username).addMailEventListener(this);
        }
        catch (LoginException e) {
            // Log this failed login attempt
            log(
                LOG_INFO,
                "Failed login [user=" + username +
                    ", local=" + localUser +
                    ", client=" + clientAddress +
                    ", cause=\"" + e.getMessage() +
                    "\"]"
            );

            // Print out error message to client
            out.println("-ERR [AUTH] " + e.getMessage());
            username = null;
            localUser = null;

            // Forced login delay
            try {
                Thread.sleep(params.getLoginDelay() * 1000);
            }
            catch (InterruptedException ie) {
                // Ignore
            }
        }
        catch (AccessControlException e) {
            // Log exception
            log(LOG_ERROR, "Error while user authorization", e);

            // Print out error message to client
            out.println("-ERR [SYS] " + e);
        }
    }

    /**
     * STAT command handler.
     *
     * @param   args
     *
     * @exception   IOException
     *              if a client communications error occurs
     * @exception   MailException
     *              if a mail storage exception occurs
     */
    private boolean stat(StringTokenizer args)
    throws IOException, MailException {
        if (folder == null)
            throw new POPException("Invalid command: STAT");

        // Handle mail events
        handleMailEvents();

        // Output informational message
        int count = folder.getMessageCount(MailFlag.DELETED, false);
        long size = folder.getSize(MailFlag.DELETED, false);
        out.println("+OK " + count + " " + size);
        return false;
    }

    /**
     * LIST command handler.
     *
     * @param   args
     *
     * @exception   IOException
     *              if a client communications error occurs
     * @exception   MailException
     *              if a mail storage exception occurs
     */
    private boolean list(StringTokenizer args)
    throws IOException, MailException {
        if (folder == null)
            throw new POPException("Invalid command: LIST");

        // Handle mail events
        handleMailEvents();

        if (args.hasMoreTokens()) {
            // Get message index
            int index = Integer.parseInt(args.nextToken());

            // Check index
            if (index < 1 || index > folder.getMessageCount())
                throw new POPException("No such message: " + index);

            // Get message
            MailMessage msg = folder.getMessages()[index - 1];
            if (msg.isSet(MailFlag.DELETED))
                throw new POPException("Message deleted: " + index);

            // Output message info
            out.println("+OK " + index + " " + msg.getSize());
        }
        else {
            // Output informational message
            int count = folder.getMessageCount(MailFlag.DELETED, false);
            long size = folder.getSize(MailFlag.DELETED, false);
            out.println("+OK " + count + " messages (" + size + " octets)");
            MailMessage[] msgs = folder.getMessages();
            for (int i = 0; i < msgs.length; i++) {
                MailMessage msg = msgs[i];
                if (!msg.isSet(MailFlag.DELETED))
                    out.println((i + 1) + " " + msg.getSize());
            }
            out.println(".");
        }
        return false;
    }

    /**
     * RETR command handler.
     *
     * @param   args
     *
     * @exception   IOException
     *              if a client communications error occurs
     * @exception   MailException
     *              if a mail storage exception occurs
     */
    private boolean retr(StringTokenizer args)
    throws IOException, MailException {
        if (folder == null)
            throw new POPException("Invalid command: RETR");
        if (args.countTokens() < 1)
            throw new POPException("Invalid command arguments");

        // Handle mail events
        handleMailEvents();

        // Get message index
        int index = Integer.parseInt(args.nextToken());

        // Check index
        if (index < 1 || index > folder.getMessageCount())
            throw new POPException("No such message: " + index);

        // Get message
        MailMessage msg = folder.getMessages()[index - 1];
        if (msg.isSet(MailFlag.DELETED))
            throw new POPException("Message deleted: " + index);

        // Send message content
        out.println("+OK");
        if (Log.getTrace("pop.protocol"))
            getLogger().log(
                "pop.protocol",
                LOG_TRACE,
                getName() + " - [Message content omitted]"
            );
        InputStream in = null;
        try {
            // MessageOutputStream buffer length
            int bufSize = 4096;

            in = msg.getInputStream();
            int avail = in.available();
            if (avail > 0 && avail < bufSize)
                bufSize = avail;
            if (!(in instanceof BufferedInputStream) &&
                !(in instanceof ByteArrayInputStream))
                in = new BufferedInputStream(in, bufSize);

            // Create POP3 protocol filter stream
            OutputStream out = new BufferedOutputStream(this.out.getStream(), bufSize);
            out = new MessageOutputStream(out);

            // Send message
            byte[] buf = new byte[bufSize];
            int read;
            while ((read = in.read(buf)) >= 0)
                out.write(buf, 0, read);

            // Finish message
            ((MessageOutputStream) out).finish();
        }
        finally {
            try {
                in.close();
            }
            catch (Exception e) {
                // Ignore
            }
        }
        return false;
    }

    /**
     * TOP command handler.
     *
     * @param   args
     *
     * @exception   IOException
     *              if a client communications error occurs
     * @exception   MailException
     *              if a mail storage exception occurs
     */
    private boolean top(StringTokenizer args)
    throws IOException, MailException {
        if (!params.containsExtension("TOP") || folder == null)
            throw new POPException("Invalid command: TOP");
        if (args.countTokens() < 2)
            throw new POPException("Invalid command arguments");

        // Handle mail events
        handleMailEvents();

        // Get message index
        int index = Integer.parseInt(args.nextToken());

        // Check index
        if (index < 1 || index > folder.getMessageCount())
            throw new POPException("No such message: " + index);

        // Get message
        MailMessage msg = folder.getMessages()[index - 1];
        if (msg.isSet(MailFlag.DELETED))
            throw new POPException("Message deleted: " + index);

        // Get requested lines count
        int count = Integer.parseInt(args.nextToken());

        // Send message content
        out.println("+OK");
        if (Log.getTrace("pop.protocol"))
            getLogger().log(
                "pop.protocol",
                LOG_TRACE,
                " - [Message content omitted]"
            );
        InputStream in = null;
        try {
            // MessageOutputStream buffer length
            int bufSize = 4096;

            in = msg.getInputStream();
            int avail = in.available();
            if (avail > 0 && avail < bufSize)
                bufSize = avail;
            if (!(in instanceof BufferedInputStream) &&
                !(in instanceof ByteArrayInputStream))
                in = new BufferedInputStream(in, bufSize);

            // Create POP3 protocol filter streams
            OutputStream out = new BufferedOutputStream(this.out.getStream(), bufSize);
            out = new MessageOutputStream(out);
            OutputStream topOut = new TopOutputStream(out, count);

            // Send message
            byte[] buf = new byte[bufSize];
            int read;
            while ((read = in.read(buf)) >= 0)
                topOut.write(buf, 0, read);

            // Finish message
            ((MessageOutputStream) out).finish();
        }
        finally {
            try {
                in.close();
            }
            catch (Exception e) {
                // Ignore
            }
        }
        return false;
    }

    /**
     * UIDL command handler.
     *
     * @param   args
     *
     * @exception   IOException
     *              if a client communications error occurs
     * @exception   MailException
     *              if a mail storage exception occurs
     */
    private boolean uidl(StringTokenizer args)
    throws IOException, MailException {
        if (!params.containsExtension("UIDL") || folder == null)
            throw new POPException("Invalid command: UIDL");

        // Handle mail events
        handleMailEvents();

        if (args.hasMoreTokens()) {
            // Get message index
            int index = Integer.parseInt(args.nextToken());

            // Check index
            if (index < 1 || index > folder.getMessageCount())
                throw new POPException("No such message: " + index);

            // Get message
            MailMessage msg = folder.getMessages()[index - 1];
            if (msg.isSet(MailFlag.DELETED))
                throw new POPException("Message deleted: " + index);

            // Output message info
            out.println("+OK " + index + " " + msg.getUID());
        }
        else {
            // Output informational message
            int count = folder.getMessageCount(MailFlag.DELETED, false);
            long size = folder.getSize(MailFlag.DELETED, false);
            out.println("+OK " + count + " messages (" + size + " octets)");
            MailMessage[] msgs = folder.getMessages();
            for (int i = 0; i < msgs.length; i++) {
                MailMessage msg = msgs[i];
                if (!msg.isSet(MailFlag.DELETED))
                    out.println((i + 1) + " " + msg.getUID());
            }
            out.println(".");
        }
        return false;
    }

    /**
     * DELE command handler.
     *
     * @param   args
     *
     * @exception   IOException
     *              if a client communications error occurs
     * @exception   MailException
     *              if a mail storage exception occurs
     */
    private boolean dele(StringTokenizer args)
    throws IOException, MailException {
        if (folder == null)
            throw new POPException("Invalid command: DELE");
        if (args.countTokens() < 1)
            throw new POPException("Invalid command arguments");

        // Handle mail events
        handleMailEvents();

        // Get message index
        int index = Integer.parseInt(args.nextToken());

        // Check index
        if (index < 1 || index > folder.getMessageCount())
            throw new POPException("No such message: " + index);

        // Get message
        MailMessage msg = folder.getMessages()[index - 1];
        if (msg.isSet(MailFlag.DELETED))
            throw new POPException("Message deleted: " + index);
        msg.setFlag(MailFlag.DELETED, true);

        // Output message delete confirmation
        out.println("+OK Message " + index + " deleted");
        return false;
    }

    /**
     * RSET command handler.
     *
     * @param   args
     *
     * @exception   IOException
     *              if a client communications error occurs
     * @exception   MailException
     *              if a mail storage exception occurs
     */
    private boolean rset(StringTokenizer args)
    throws IOException, MailException {
        if (folder == null)
            throw new POPException("Invalid command: RSET");

        // Handle mail events
        handleMailEvents();

        // Reset deleted messages
        if (!folder.isReadOnly())
            folder.setFlags(MailFlag.DELETED, false);

        // Output informational message
        out.println(
            "+OK User \"" + username + "\" has " + folder.getMessageCount() +
                " messages (" + folder.getSize() + " octets)"
        );
        return false;
    }

    /**
     * NOOP command handler.
     *
     * @param   args
     *
     * @exception   IOException
     *              if a client communications error occurs
     * @exception   MailException
     *              if a mail storage exception occurs
     */
    private boolean noop(StringTokenizer args)
    throws IOException, MailException {
        // Handle mail events
        handleMailEvents();

        out.println("+OK By doing nothing everything is done");
        return false;
    }

    /**
     * QUIT command handler.
     *
     * @param   args
     *
     * @exception   IOException
     *              if a client communications error occurs
     * @exception   MailException
     *              if a mail storage exception occurs
     */
    private boolean quit(StringTokenizer args)
    throws IOException, MailException {
        // Handle mail events
        if (folder != null)
            handleMailEvents();

        // Compute and output proper message
        if (folder != null && !folder.isReadOnly()) {
            int count = folder.expunge().length;
            out.println(
                "+OK " + count + " messages expunged, " + serverInfo + " closing connection"
            );
        }
        else
            out.println("+OK " + serverInfo + " closing connection");

        // Indicate close request
        return true;
    }

    /**
     * Check if current user has given access rights to specified folder.
     * Uses the ACL store if ACL checking is enabled, otherwise JAAS.
     *
     * @param   folder      the folder to check
     * @param   rights      the rights to check
     *
     * @return  true if rights are OK
     *
     * @exception   MailException
     *              if a mail storage exception occurs
     */
    private boolean hasRights(String folder, String rights)
    throws MailException {
        // Create checked permission
        MailPermission perm = new MailPermission(folder, rights);

        // Check rights
        boolean result = false;
        if (aclStore != null && params.getCheckACL())
            result = perm.impliedBy(aclStore.getPermissions(localUser));
        else {
            try {
                Subject.doAs(subject, new CheckPermissionAction(perm));
                result = true;
            }
            catch (AccessControlException e) {
                // Not allowed
            }
        }
        if (!result) {
            // Log this failed access control check
            log(LOG_WARN, "Access denied for \"" + username + "\" [" + perm + "]");
        }
        return result;
    }

    /**
     * POPException.
     */
    private static class POPException
    extends IOException {

        /**
         * Creates new POPException.
         *
         * @param   message         the error message
         */
        public POPException(String message) {
            super(message);
        }
    }
}
