/*
 * Runs one SMTP session for each accepted connection. handle greets the client and reads command
 * lines. It sends each line by reflection to the method named after its lower-cased first word,
 * passing the remaining tokens. The command methods share per-session state: the client domain set
 * by HELO/EHLO, the login state set by AUTH, and the open SMTPMessage built by MAIL, RCPT and
 * DATA. Their checks on that state enforce the order greeting, optional STARTTLS or AUTH, then
 * MAIL, RCPT, DATA. Protocol errors travel as SMTPException, whose message becomes the reply line,
 * and only QUIT returns true to end the loop.
 */
package SK.almevik.dwarf.mail.smtp;

import SK.almevik.dwarf.IllegalServiceClassException;
import SK.almevik.dwarf.Reportable;
import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.auth.AuthId;
import SK.almevik.dwarf.auth.login.BasicCallbackHandler;
import SK.almevik.dwarf.log.Log;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.MailHost;
import SK.almevik.dwarf.mail.mime.Address;
import SK.almevik.dwarf.mail.mime.AddressException;
import SK.almevik.dwarf.mail.utils.LoggedReader;
import SK.almevik.dwarf.mail.utils.LoggedWriter;
import SK.almevik.dwarf.mail.utils.MessageInputStream;
import SK.almevik.dwarf.tcpip.TCPHandler;
import SK.almevik.dwarf.utils.BASE64;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PushbackInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.AccessControlException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * SMTPHandler is a per-connection SMTP protocol handler.
 */
public class SMTPHandler extends TCPHandler implements Reportable {

    /**
     * Parameter list used to look up command methods reflectively, so only declared methods taking
     * exactly one StringTokenizer can be reached as SMTP commands.
     */
    private static final Class[] COMMAND_SIGNATURE = new Class[] { StringTokenizer.class };

    /**
     * Implementation title and version read from the package manifest, appended to the 220
     * greeting only when the parameters allow sending server info.
     */
    private String serverInfo;

    /**
     * Parent server, kept with its concrete type so commands can reach mail hosts, SSL setup,
     * queues and alias expansion.
     */
    private SMTPServer server;

    /**
     * Server parameters fetched once in init and consulted by every command for limits,
     * extensions, client lists and timeouts.
     */
    private SMTPParameters params;

    /**
     * True after EHLO and false after HELO, and recorded by MAIL as the message protocol, which
     * later appears in the Received header.
     */
    private boolean esmtp;

    /**
     * Current connection socket, replaced by the SSL socket after STARTTLS, which is how EHLO and
     * AUTH detect a secure channel.
     */
    private Socket socket;

    /**
     * Domain given in HELO/EHLO. A non-null value marks a completed greeting, which STARTTLS,
     * AUTH, MAIL and ETRN require.
     */
    private String clientDomain;

    /**
     * Address of the connected peer, used for client-list checks, replies, logging and the
     * Received header, and shown by report.
     */
    private InetAddress clientAddress;

    /**
     * Computed per connection in handle. When set, MAIL needs a successful login, and ETRN, VRFY
     * and HELP need a subject.
     */
    private boolean requiresAuthentication;

    /**
     * Line reader on the socket input, built with the maximum command line length and rebuilt on
     * the TLS socket after STARTTLS.
     */
    private LoggedReader in;

    /**
     * Writer on the socket output for all replies, rebuilt after STARTTLS so replies are
     * encrypted.
     */
    private LoggedWriter out;
    // used to pass command name to report and log methods
    private String command;

    /**
     * Name the client gave to AUTH, later used to find the mail host for logout.
     */
    private String username;

    /**
     * Subject filled during login. Its non-null value counts as authenticated for the STARTTLS,
     * AUTH, ETRN, VRFY and HELP checks.
     */
    private Subject subject;

    /**
     * Login handle from the mail host. Non-null means logged in, and it is what MAIL and relaying
     * check and what logout needs.
     */
    private AuthId authId;

    /**
     * Open mail transaction: created by MAIL, extended by RCPT, and consumed by DATA. RSET, HELO,
     * EHLO and DATA set it back to null.
     */
    private SMTPMessage message;

    public SMTPHandler(String name) {
        super(name);
        Package pkg = getClass().getPackage();
        // The server info string is built once per handler from the package metadata, not on every
        // connection.
        serverInfo = new StringBuffer().append(pkg.getImplementationTitle()).append(" ").append(pkg.getImplementationVersion()).toString();
    }

    /** 
     * Initialize Service.
     */
    public void init(Server parent) throws ServiceException {
        // Rejects any parent that is not an SMTPServer before initializing, so the casts to
        // SMTPServer and SMTPParameters below cannot fail for that reason.
        if (!(parent instanceof SMTPServer))
            throw new IllegalServiceClassException(SMTPServer.class);
        super.init(parent);
        server = (SMTPServer)parent;
        params = (SMTPParameters)getParameters();
    }

    public String report() {
        StringBuffer sb = new StringBuffer(getName()).append(": ");
        // When getState(2) holds, the report shows "_" if no client is connected, or else the
        // client address and any command now running. Otherwise it shows "x".
        if (getState(2)) {
            InetAddress addr = clientAddress;
            // Fields are copied to locals first because the session thread may null them between
            // the check and the use.
            String cmd = command;
            if (addr == null)
                sb.append('_');
            else {
                sb.append(addr.getHostAddress());
                if (cmd != null)
                    sb.append(' ').append(cmd);
            }
        } else
            sb.append('x');
        return sb.toString();
    }

    /** 
     * Finishes the handler and logs out an authenticated user.
     */
    protected void finish() {
        // Logout here only happens while authId is still set, since handle's finally block logs
        // out and clears authId itself when a session ends.
        super.finish();
        try {
            if (authId != null) {
                MailHost host = server.getMailHostByUser(username);
                host.logout(authId, subject);
                log(Service.LOG_INFO, new StringBuffer().append("User logout [user=").append(username).append(", client=").append(clientAddress).append("]").toString());
            }
        } catch (Exception e) {
            // Failures while logging out are only logged, so finishing the handler always
            // completes.
            log(Service.LOG_ERROR, "Exception", e);
        }
    }

    /**
     * The method is called for each new connection.
     */
    protected void handle(Socket socket) {
        this.socket = socket;
        clientAddress = socket.getInetAddress();
        // Authentication is required when the client matches the auth list and is not exempted by
        // the no-auth list. For example, a client in both lists is not required to log in.
        requiresAuthentication = params.getAuthClients().implies(clientAddress) && !params.getNoAuthClients().implies(clientAddress);
        try {
            // The timeout is configured in seconds and the socket wants milliseconds, so 60
            // becomes 60000. A read that times out throws an InterruptedIOException, which ends
            // the session quietly.
            socket.setSoTimeout(params.getClientTimeout() * 1000);
            in = new LoggedReader(getLogger(), SMTPConstants.SMTP_TRACE, new StringBuffer().append(getName()).append(" < ").toString(), socket.getInputStream(), SMTPConstants.SMTP_MAX_COMMAND_LINE_LENGTH);
            out = new LoggedWriter(getLogger(), SMTPConstants.SMTP_TRACE, new StringBuffer().append(getName()).append(" > ").toString(), socket.getOutputStream());
            // The space is added only when info is sent, so the greeting reads "220 host ESMTP
            // service ready" without it.
            String info = params.getSendServerInfo() ? new StringBuffer().append(" ").append(serverInfo).toString() : "";
            out.println(new StringBuffer().append("220 ").append(params.getHostName()).append(info).append(" ESMTP service ready").toString());
            for (;;) {
                String line = in.readLine();
                // If readLine yields null at end of stream, this constructor throws, and the outer
                // catch ends the session.
                StringTokenizer st = new StringTokenizer(line);
                boolean result;
                try {
                    if (!st.hasMoreTokens())
                        throw new SMTPException("Missing command", message, 501, "5.5.1");
                    command = st.nextToken().trim().toLowerCase();
                    // The command word is lower-cased to match method names: "MAIL" and "mail"
                    // both resolve to mail. A word with no matching method raises
                    // NoSuchMethodException.
                    Method method = getClass().getDeclaredMethod(command, COMMAND_SIGNATURE);
                    // Each command method returns true only to end the session, which only quit
                    // does.
                    result = ((Boolean)method.invoke(this, new Object[] { st })).booleanValue();
                } catch (SMTPException se) {
                    out.println(se.getMessage());
                    continue;
                } catch (InvocationTargetException te) {
                    // Exceptions thrown inside a command arrive wrapped. SMTPExceptions are logged
                    // along with any message in progress, and their text is sent as the reply.
                    Throwable target = te.getTargetException();
                    if (target instanceof SMTPException) {
                        SMTPMessage msg = ((SMTPException)target).getSMTPMessage();
                        log(Service.LOG_ERROR, new StringBuffer().append("SMTP error").append(msg != null ? new StringBuffer().append(" while receiving ").append(msg).toString() : "").toString(), target);
                        out.println(target.getMessage());
                        continue;
                    }
                    log(Service.LOG_ERROR, "Invocation exception", target);
                    // No reply is attempted after a socket failure, because the connection is
                    // likely unusable. Other failures get a generic 500 and the loop goes on.
                    if (!(target instanceof SocketException))
                        out.println("500 5.0.0 Internal error");
                    continue;
                } catch (NoSuchMethodException me) {
                    out.println(new StringBuffer().append("500 5.5.1 Unknown command \"").append(command).append("\"").toString());
                    continue;
                } finally {
                    // The command name is cleared after every attempt, so report shows a command
                    // only while it runs.
                    command = null;
                }
                if (result)
                    break;
            }
        } catch (InterruptedIOException ioe) {
            // A read timeout or interrupted read is a normal end of session and is logged only
            // when smtp debugging is on.
            if (Log.getDebug("smtp"))
                log(Service.LOG_DEBUG, new StringBuffer().append(getName()).append(": Connection closed [client=").append(clientAddress).append(", cause=").append(ioe.getMessage()).append("]").toString());
        } catch (Exception e) {
            try {
                log(Service.LOG_ERROR, "Unknown exception in SMTP session", e);
                // Sending the error reply is itself guarded, since the failure may have come from
                // the stream.
                out.println("500 5.0.0 Internal error");
            } catch (Exception ne) {
            }
        } finally {
            try {
                // Logs out an authenticated user before closing, and then every per-session field
                // is cleared so the next connection starts from an empty state.
                if (authId != null) {
                    MailHost host = server.getMailHostByUser(username);
                    host.logout(authId, subject);
                }
                socket.close();
            } catch (Exception ne) {
                log(Service.LOG_ERROR, "Nested exception", ne);
            }
            socket = null;
            in = null;
            out = null;
            clientAddress = null;
            clientDomain = null;
            username = null;
            subject = null;
            authId = null;
            message = null;
        }
    }

    /**
     * Command HELO
     */
    private boolean helo(StringTokenizer args) throws IOException {
        // HELO needs the domain argument. Any further tokens are ignored.
        if (args.countTokens() < 1)
            throw new SMTPException("Invalid command parameters", message, 501, "5.5.4");
        clientDomain = args.nextToken().trim();
        // An over-long domain is discarded, so the greeting counts as not done and later commands
        // still answer "out of sequence".
        if (clientDomain.length() > SMTPConstants.SMTP_MAX_DOMAIN_NAME_LENGTH) {
            clientDomain = null;
            throw new SMTPException("Domain name length exceeds fixed limit", message, 501, "5.5.0");
        }
        out.println(new StringBuffer().append("250 ").append(params.getHostName()).append(" Hello ").append(clientAddress.getHostName()).append(" [").append(clientAddress.getHostAddress()).append("], pleased to meet you").toString());
        // A new greeting drops any open transaction and switches the session back to plain SMTP.
        message = null;
        esmtp = false;
        return false;
    }

    /**
     * Command EHLO
     */
    private boolean ehlo(StringTokenizer args) throws IOException {
        if (args.countTokens() < 1)
            throw new SMTPException("Invalid command parameters", message, 501, "5.5.4");
        clientDomain = args.nextToken().trim();
        if (clientDomain.length() > SMTPConstants.SMTP_MAX_DOMAIN_NAME_LENGTH) {
            clientDomain = null;
            throw new SMTPException("Domain name length exceeds fixed limit", message, 501, "5.5.0");
        }
        // Every line except the last uses "250-" as a continuation, and the final "250 HELP" line
        // ends the reply.
        out.println(new StringBuffer().append("250-").append(params.getHostName()).append(" Hello ").append(clientAddress.getHostName()).append(" [").append(clientAddress.getHostAddress()).append("], pleased to meet you").toString());
        // The channel counts as secure when the socket is an SSLSocket, whether it was opened that
        // way or upgraded by STARTTLS.
        boolean secure = socket instanceof SSLSocket;
        String[] extensions = params.getExtensions();
        for (int i = 0; i < extensions.length; i++) {
            String ext = extensions[i].toUpperCase();
            if (ext.equals("AUTH")) {
                boolean disabled = params.getInsecureLoginDisabled();
                String[] methods = params.getAuthMethods();
                for (int j = 0; j < methods.length; j++) {
                    String m = methods[j].toUpperCase();
                    // LOGIN and PLAIN are left out of the AUTH list on a plain channel when
                    // insecure login is disabled. For example, methods {PLAIN, CRAM-MD5} on a
                    // plain socket are advertised as "AUTH CRAM-MD5".
                    if ((m.equals("LOGIN") || m.equals("PLAIN")) && disabled && !secure)
                        continue;
                    ext = new StringBuffer().append(ext).append(" ").append(methods[j]).toString();
                }
                // A length of 4 means no method was appended to "AUTH", so the extension is not
                // advertised at all.
                if (ext.length() == 4)
                    continue;
            } else if (ext.equals("SIZE"))
                ext = new StringBuffer().append(ext).append(" ").append(params.getMaxMessageSize()).toString();
            else if (ext.equals("STARTTLS") && (!server.isSSLConfigured() || secure))
                continue;
            // Extensions from the parameters are echoed with the case turned upper. SIZE carries
            // the configured maximum, and STARTTLS is hidden when SSL is unavailable or already
            // active.
            out.println(new StringBuffer().append("250-").append(ext).toString());
        }
        out.println("250-ENHANCEDSTATUSCODES");
        out.println("250 HELP");
        // Like HELO, a new EHLO drops any open transaction, and it marks the session as ESMTP.
        message = null;
        esmtp = true;
        return false;
    }

    /**
     * Command STARTTLS
     */
    private boolean starttls(StringTokenizer args) throws IOException {
        // STARTTLS is refused unless enabled. It then needs SSL setup, a prior greeting, no login
        // and no open transaction.
        if (!params.containsExtension("STARTTLS"))
            throw new SMTPException("Command not implemented", message, 502, "5.5.1");
        if (!server.isSSLConfigured())
            throw new SMTPException("SSL not configured", message, 454, "4.7.4");
        if (clientDomain == null || subject != null || message != null)
            throw new SMTPException("Command out of sequence", message, 503, "5.5.1");
        // The 220 reply goes out over the plain stream before the handshake, because the client
        // waits for it before starting TLS.
        out.println("220 Begin TLS negotiation");
        // The existing socket is wrapped in server mode, and the handshake runs right away so that
        // failures surface inside this command.
        SSLSocket sslSocket = (SSLSocket)server.createSSLSocket(socket, false);
        sslSocket.setUseClientMode(false);
        sslSocket.startHandshake();
        // Replacing the socket makes later EHLO and AUTH see a secure channel. clientDomain and
        // esmtp are kept as they were.
        socket = sslSocket;
        // reset client timeout
        socket.setSoTimeout(params.getClientTimeout() * 1000);
        // redirect streams to new socket
        in = new LoggedReader(getLogger(), SMTPConstants.SMTP_TRACE, new StringBuffer().append(getName()).append(" < ").toString(), socket.getInputStream(), SMTPConstants.SMTP_MAX_COMMAND_LINE_LENGTH);
        // The old reader and writer wrap the plain streams, so both must be rebuilt on the SSL
        // socket, or traffic would bypass TLS.
        out = new LoggedWriter(getLogger(), SMTPConstants.SMTP_TRACE, new StringBuffer().append(getName()).append(" > ").toString(), socket.getOutputStream());
        return false;
    }

    /**
     * Command AUTH
     */
    private boolean auth(StringTokenizer args) throws IOException, MailException {
        // AUTH needs the extension, a prior greeting, no existing login and no open transaction,
        // and the method name is compared in upper case.
        if (!params.containsExtension("AUTH"))
            throw new SMTPException("Command not implemented", message, 502, "5.5.1");
        if (clientDomain == null || subject != null || message != null)
            throw new SMTPException("Command out of sequence", message, 503, "5.5.1");
        if (args.countTokens() < 1)
            throw new SMTPException("Invalid command parameters", message, 501, "5.5.4");
        // get AUTH method
        String method = args.nextToken().trim().toUpperCase();
        // On a plain socket, any AUTH method is refused when insecure login is disabled.
        if (!params.containsAuthMethod(method))
            throw new SMTPException(new StringBuffer().append("Unsupported authentication type: ").append(method).toString(), message, 504, "5.5.1");
        // get login_disabled
        if (params.getInsecureLoginDisabled() && !(socket instanceof SSLSocket))
            throw new SMTPException("Insecure login disabled", message, 504, "5.5.1");
        // get either initial response or ask for challange "Username:"
        String line;
        // An initial response on the command line is used directly. Otherwise the server sends the
        // first base64 challenge and reads the client's reply line.
        if (args.hasMoreTokens())
            line = args.nextToken().trim();
        else {
            out.println("334 VXNlcm5hbWU6"); // Username:
            line = in.readLine();
        }
        // decode either initial responce or challange response
        line = new String(BASE64.decode(line));
        String password = null;
        // LOGIN takes the username from the first response and then asks for the password in a
        // second round trip.
        if (method.equals("LOGIN")) {
            // ohh. assume login is ascii 
            username = line;
            // ask for response "Password:"
            out.println("334 UGFzc3dvcmQ6"); // Password:
            line = in.readLine();
            // decode password
            password = new String(BASE64.decode(line));
        } else {
            // Every method other than LOGIN goes through this NUL split. Empty fields collapse, so
            // "\0user\0pass" yields two tokens (user, pass), while "authz\0user\0pass" yields
            // three and the first is skipped.
            StringTokenizer st = new StringTokenizer(line, "\0");
            if (st.countTokens() == 3)
                st.nextToken();
            username = st.nextToken();
            // Fewer than two fields make nextToken throw, which handle reports as an internal
            // error.
            password = st.nextToken();
        }
        // perform authorization
        MailHost host = server.getMailHostByUser(username);
        // The mail host for the given name maps it to a local user, and that local user is what
        // the login checks.
        String local = host.mapVirtualUser(username);
        try {
            subject = new Subject();
            // A fresh Subject is filled by the host login, and the returned authId marks the
            // session as authenticated.
            authId = host.login(subject, new BasicCallbackHandler(local, password.toCharArray()));
            log(Service.LOG_INFO, new StringBuffer().append("User login [user=").append(username).append(", local=").append(local).append(", client=").append(clientAddress).append(", method=").append(method).append("]").toString());
            out.println(new StringBuffer().append("235 2.7.0 ").append(username).append("... User OK").toString());
        } catch (LoginException le) {
            log(Service.LOG_INFO, new StringBuffer().append("Failed login [user=").append(username).append(", local=").append(local).append(", client=").append(clientAddress).append(", method=").append(method).append(", cause=\"").append(le.getMessage()).append("\"]").toString());
            out.println(new StringBuffer().append("535 5.7.0 Authentication failed [").append(le.getMessage()).append("]").toString());
            // On failure both login fields are cleared so the client can retry, and the reply is
            // held back by the configured delay in seconds.
            subject = null;
            authId = null;
            try {
                Thread.sleep(params.getLoginDelay() * 1000);
            } catch (InterruptedException ie) {
            }
        } catch (AccessControlException ace) {
            // An access-control failure also clears the login state, but without the delay.
            log(Service.LOG_ERROR, "Error while user authorization", ace);
            out.println(new StringBuffer().append("535 5.7.0 Authorization failed [").append(ace.getMessage()).append("]").toString());
            subject = null;
            authId = null;
        }
        return false;
    }

    /**
     * Command MAIL
     */
    private boolean mail(StringTokenizer args) throws IOException, MailException {
        // MAIL needs a greeting and no open transaction, and it needs a login when this client
        // requires authentication.
        if (clientDomain == null || message != null)
            throw new SMTPException("Command out of sequence", message, 503, "5.5.1");
        if (requiresAuthentication && authId == null)
            throw new SMTPException("Authentication required", message, 530, "5.7.1");
        if (args.countTokens() < 1)
            throw new SMTPException("Invalid command parameters", message, 501, "5.5.4");
        String from = args.nextToken().trim();
        if (!from.toUpperCase().startsWith("FROM:"))
            throw new SMTPException("Invalid command parameter", message, 501, "5.5.4");
        if (from.length() == 5) {
            if (!args.hasMoreTokens())
                throw new SMTPException("Missing sender address", message, 501, "5.5.4");
            from = args.nextToken().trim();
        } else
            from = from.substring(5);
        from = SMTPUtils.stripSourceRoutes(from);
        try {
            // The null sender "<>" skips address parsing. Other values must parse as an address,
            // or the reply is 501 5.1.7.
            if (!from.equals("<>"))
                Address.parse(from);
        } catch (AddressException e) {
            throw new SMTPException(new StringBuffer().append("Invalid sender address: ").append(from).toString(), message, 501, "5.1.7");
        }
        // A local message object is built here. The field is assigned only after every check
        // passes, so any rejection leaves the session with no open transaction.
        SMTPMessage message = server.getMessageInstance();
        message.setFrom(from);
        from = message.getFrom();
        if (from.length() > 0) {
            int index = from.indexOf('@');
            if (index == -1)
                throw new SMTPException(new StringBuffer().append("Sender address without domain: ").append(from).toString(), message, 501, "5.1.7");
            if (params.containsRejectFrom(from) || params.containsRejectFrom(from.substring(index)))
                throw new SMTPException(new StringBuffer().append("Sender address rejected: ").append(from).toString(), message, 501, "5.7.1");
        }
        message.setProtocol(esmtp ? "ESMTP" : "SMTP");
        message.setClientDomain(clientDomain);
        message.setClientAddress(clientAddress);
        while (args.hasMoreTokens()) {
            String arg = args.nextToken().trim();
            String uarg = arg.toUpperCase();
            // ESMTP parameters are honoured only when their extension is enabled. An unknown or
            // disabled parameter falls to the final branch and gets 501.
            if (uarg.startsWith("SIZE=") && params.containsExtension("SIZE")) {
                long messageSize = Long.parseLong(arg.substring(5));
                int limit = params.getMaxMessageSize();
                // A limit of 0 or less means no size limit. With a limit of 1000, SIZE=1500 is
                // refused with 552.
                if (limit > 0 && messageSize > limit) {
                    message = null;
                    throw new SMTPException("Message size exceeds fixed limit", message, 552, "5.3.4");
                }
            } else if (uarg.startsWith("AUTH=") && params.containsExtension("AUTH")) {
                String auth = arg.substring(5);
                message.setAuth(SMTPUtils.xtextDecode(auth));
            } else if (uarg.startsWith("BODY=") && params.containsExtension("8BITMIME")) {
                String body = uarg.substring(5);
                if (body.equals("8BITMIME"))
                    message.set8bitMIME(true);
            } else if (uarg.startsWith("RET=") && params.containsExtension("DSN")) {
                // RET and ENVID may each appear only once per MAIL command.
                if (message.getDSNRet() != null) {
                    message = null;
                    throw new SMTPException("Invalid command parameter", message, 501, "5.5.4");
                }
                message.setDSNRet(uarg.substring(4));
            } else if (uarg.startsWith("ENVID=") && params.containsExtension("DSN")) {
                if (message.getDSNEnvid() != null) {
                    message = null;
                    throw new SMTPException("Invalid command parameter", message, 501, "5.5.4");
                }
                message.setDSNEnvid(arg.substring(6));
            } else if (uarg.startsWith("BY=") && params.containsExtension("DELIVERBY")) {
                String s = arg.substring(3);
                // check trace option
                boolean trace = false;
                // BY= is read from the end. For example, "120;RT" sets trace, takes mode 'R', and
                // takes delta from the characters before the separator, which gives 120.
                int i = s.length() - 1;
                if (s.charAt(i) == 'T') {
                    trace = true;
                    i--;
                }
                char mode = s.charAt(i);
                int delta = Integer.parseInt(s.substring(0, i - 1));
                // check deliver-by parameter
                if (mode == 'R' && delta <= 0) {
                    // negative BY
                    message = null;
                    throw new SMTPException("Invalid command parameter", message, 501, "5.5.4");
                }
                // set values in message instance
                message.setDeliverBy(true);
                message.setDeliverByTime(delta);
                message.setDeliverByMode(mode);
                message.setDeliverByTrace(trace);
            } else {
                message = null;
                throw new SMTPException("Invalid command parameter", message, 501, "5.5.4");
            }
        }
        // Only now does the transaction become the session's open message.
        this.message = message;
        out.println(new StringBuffer().append("250 2.1.0 <").append(from).append(">... Sender OK").toString());
        return false;
    }

    /**
     * Command RCPT
     */
    private boolean rcpt(StringTokenizer args) throws IOException, MailException {
        // RCPT needs an open transaction with a sender, and "TO:" is split from the address the
        // same way MAIL splits "FROM:".
        if (message == null || message.getFrom() == null)
            throw new SMTPException("Command out of sequence", message, 503, "5.5.1");
        if (args.countTokens() < 1)
            throw new SMTPException("Invalid command parameters", message, 501, "5.5.4");
        String to = args.nextToken().trim();
        if (!to.toUpperCase().startsWith("TO:"))
            throw new SMTPException("Invalid command parameter", message, 501, "5.5.4");
        if (to.length() == 3) {
            if (!args.hasMoreTokens())
                throw new SMTPException("Missing recipient address", message, 501, "5.5.4");
            to = args.nextToken().trim();
        } else
            to = to.substring(3);
        int limit = params.getMaxRecipients();
        // Once the recipient count reaches the limit, further recipients get the transient 452. A
        // limit of 0 or less disables the check.
        if (limit > 0 && message.getRecipientsSize() >= limit)
            throw new SMTPException("Too many recipients", message, 452, "4.5.3");
        // The length limit applies to the path before source routes are stripped.
        if (to.length() > SMTPConstants.SMTP_MAX_FORWARD_PATH_LENGTH)
            throw new SMTPException("Forward path length exceeds fixed limit", message, 501, "5.5.4");
        to = SMTPUtils.stripSourceRoutes(to);
        if (to.indexOf('@') == -1)
            throw new SMTPException(new StringBuffer().append("Recipient address without domain: ").append(to).toString(), message, 501, "5.1.3");
        Recipient recipient;
        try {
            recipient = new Recipient(to);
        } catch (AddressException e) {
            throw new SMTPException(new StringBuffer().append("Invalid recipient address: ").append(to).toString(), message, 501, "5.1.3");
        }
        to = recipient.getAddress();
        int index = to.indexOf('@');
        // Reject lists are checked against the full parsed address and its "@domain" part, as MAIL
        // does for senders.
        if (params.containsRejectTo(to) || params.containsRejectTo(to.substring(index)))
            throw new SMTPException(new StringBuffer().append("Recipient rejected: ").append(to).toString(), message, 501, "5.7.1");
        while (args.hasMoreTokens()) {
            String arg = args.nextToken().trim();
            String uarg = arg.toUpperCase();
            if (uarg.startsWith("NOTIFY=") && params.containsExtension("DSN")) {
                // NOTIFY and ORCPT may each appear once per recipient, and any other parameter is
                // refused.
                if (recipient.getNotify() != null)
                    // multiple notify options
                    throw new SMTPException("Invalid command parameter", message, 501, "5.5.4");
                recipient.setNotify(arg.substring(7));
            } else if (uarg.startsWith("ORCPT=") && params.containsExtension("DSN")) {
                if (recipient.getORcpt() != null)
                    // multiple ORCPT
                    throw new SMTPException("Invalid command parameter", message, 501, "5.5.4");
                recipient.setORcpt(arg.substring(6));
            } else
                throw new SMTPException("Invalid command parameter", message, 501, "5.5.4");
        }
        String username = recipient.getUser();
        if (username.length() > SMTPConstants.SMTP_MAX_USER_NAME_LENGTH)
            throw new SMTPException("Username length exceeds fixed limit", message, 501, "5.5.0");
        String hostname = recipient.getHost();
        server.isDeferred(hostname);
        // A configured local mail host means local delivery: the recipient is added with its alias
        // expansion. Any other domain is treated as relaying.
        SMTPHost host = (SMTPHost)server.getMailHost(hostname);
        if (host != null) {
            message.addRecipient(recipient, server.expandAlias(message, recipient));
            out.println(new StringBuffer().append("250 2.1.5 <").append(recipient).append(">... Recipient OK (will queue)").toString());
        } else {
            // Relaying needs the client in the relay list. Clients in the auth-relay list that are
            // not exempted must also be logged in.
            if (!params.getRelayClients().implies(clientAddress))
                throw new SMTPException(new StringBuffer().append(recipient).append("... Relaying denied").toString(), message, 550, "5.7.1");
            if (params.getAuthRelayClients().implies(clientAddress) && !params.getNoAuthRelayClients().implies(clientAddress) && authId == null)
                throw new SMTPException(new StringBuffer().append(recipient).append("... Relaying requires authentication").toString(), message, 530, "5.7.1");
            message.addRecipient(recipient);
            out.println(new StringBuffer().append("250 2.1.5 <").append(recipient).append(">... Recipient OK (will forward)").toString());
        }
        return false;
    }

    /**
     * Command DATA
     */
    private boolean data(StringTokenizer args) throws IOException, MailException {
        // DATA needs an open transaction with at least one accepted recipient and takes no
        // arguments.
        if (message == null)
            throw new SMTPException("Command out of sequence", message, 503, "5.5.1");
        if (message.getRecipientsSize() == 0)
            throw new SMTPException("No valid recipients", message, 554, "5.5.0");
        if (args.hasMoreTokens()) {
            message = null;
            throw new SMTPException("Invalid command parameters", message, 501, "5.5.4");
        }
        // Only the 354 reply goes to the trace log. The message body itself is noted as omitted.
        out.println("354 Start mail input; end with <CRLF>.<CRLF>");
        if (Log.getTrace(SMTPConstants.SMTP_TRACE))
            getLogger().log(SMTPConstants.SMTP_TRACE, Service.LOG_TRACE, new StringBuffer().append(getName()).append(" - [Message content omitted]").toString());
        // The Received header is built from the client greeting, address, protocol, message id and
        // date, and it ends in CRLF.
        String received = new StringBuffer().append("Received: from ").append(clientDomain).append(" (").append(clientAddress.getHostName()).append(" [").append(clientAddress.getHostAddress()).append("])\r\n\tby ").append(message.getServerAddress().getHostName()).append(" with ").append(message.getProtocol()).append(" id ").append(message.getSMTPid()).append(";\r\n\t").append(message.getDate()).append("\r\n").toString();
        // The pushback buffer is sized to exactly the header length, so the whole header can be
        // unread ahead of the client data and read as the start of the message.
        PushbackInputStream msgIn = new PushbackInputStream(in.getStream(), received.length());
        msgIn.unread(received.getBytes("ASCII"));
        message.setContent(new MessageInputStream(msgIn));
        // check maximal message size
        int limit = params.getMaxMessageSize();
        // The size is checked once content is attached, and an oversize message drops the
        // transaction with 552.
        if (limit > 0 && message.getMessageSize() > limit) {
            message = null;
            throw new SMTPException("Message size exceeds fixed limit", message, 552, "5.3.4");
        }
        // store message in spool
        message.store();
        // put it to queue
        server.enqueueMessage(message, new Node(SMTPServer.PROCESS, false));
        out.println(new StringBuffer().append("250 2.6.0 Message queued as ").append(message).toString());
        message = null;
        return false;
    }

    /**
     * Command ETRN
     */
    private boolean etrn(StringTokenizer args) throws IOException, MailException {
        // ETRN needs the extension, a greeting, no open transaction, and a login when this client
        // requires authentication.
        if (!params.containsExtension("ETRN"))
            throw new SMTPException("Command not implemented", message, 502, "5.5.1");
        if (clientDomain == null || message != null)
            throw new SMTPException("Command out of sequence", message, 503, "5.5.1");
        if (requiresAuthentication && subject == null)
            throw new SMTPException("Authentication required", message, 530, "5.7.0");
        if (args.countTokens() < 1)
            throw new SMTPException("Invalid command parameters", message, 501, "5.5.4");
        String node = args.nextToken().trim();
        // Only nodes the server accepts for ETRN start a queue run. Others get the transient 459.
        if (server.isEtrnNode(node)) {
            server.runQueue(node, true);
            out.println(new StringBuffer().append("250 2.0.0 Queuing for node ").append(node).append(" started").toString());
        } else
            throw new SMTPException(new StringBuffer().append("Node ").append(node).append(" denied by local policy").toString(), message, 459, "4.7.0");
        return false;
    }

    /**
     * Command VRFY
     */
    private boolean vrfy(StringTokenizer args) throws IOException {
        // VRFY never checks the address and always answers 252, once any required login is done.
        if (requiresAuthentication && subject == null)
            throw new SMTPException("Authentication required", message, 530, "5.7.0");
        out.println("252 2.1.0 Cannot verify user (will queue)");
        return false;
    }

    /**
     * Command RSET
     */
    private boolean rset(StringTokenizer args) throws IOException {
        // RSET drops only the open transaction. The greeting and login stay in place.
        if (args.countTokens() > 0)
            throw new SMTPException("Invalid command parameters", message, 501, "5.5.4");
        message = null;
        out.println("250 2.0.0 Reset state");
        return false;
    }

    /**
     * Command HELP
     */
    private boolean help(StringTokenizer args) throws IOException {
        // HELP needs a login when this client requires authentication and prints a fixed list of
        // commands.
        if (requiresAuthentication && subject == null)
            throw new SMTPException("Authentication required", message, 530, "5.7.0");
        out.println("214-2.0.0 Commands");
        out.println("214-2.0.0 HELO    EHLO    MAIL    RCPT    DATA");
        out.println("214 2.0.0 RSET    NOOP    VRFY    QUIT    HELP");
        return false;
    }

    /**
     * Command NOOP
     */
    public boolean noop(StringTokenizer args) throws IOException {
        // NOOP always succeeds and changes no state.
        out.println("250 2.0.0 By doing nothing everything is done");
        return false;
    }

    /**
     * Command QUIT
     */
    private boolean quit(StringTokenizer args) throws IOException {
        // QUIT takes no arguments. Returning true makes handle leave its loop, and its finally
        // block then closes the socket.
        if (args.countTokens() > 0)
            throw new SMTPException("Invalid command parameters", message, 501, "5.5.4");
        out.println(new StringBuffer().append("221 2.0.0 ").append(params.getHostName()).append(" closing connection").toString());
        return true;
    }
}
