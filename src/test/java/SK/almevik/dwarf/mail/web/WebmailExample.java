/*
 * Runs the mail server and Jetty in one JVM and serves the login and options pages from a single
 * servlet class, which tells the two apart by servlet path. A login checks the password against
 * the user's mail host through the first SMTPServer service, then keeps a Webmail in the HTTP
 * session. The options page reads the user from that session Webmail, so a client must log in
 * first, and Main.start must have run before any request. A successful POST ends by writing the
 * same text a GET would.
 */
package SK.almevik.dwarf.mail.web;

import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.auth.login.BasicCallbackHandler;
import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.smtp.SMTPServer;
import SK.almevik.dwarf.mail.store.MailFolder;
import SK.almevik.dwarf.main.Main;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.Enumeration;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The webmail tier beside the mail server, in one JVM: starts the server from conf/mail.xml and
 * Jetty on 127.0.0.1:8080 with PartServlet at /part, and does the webmail pages' part:
 * <pre>
 * POST /login   user, password[, folder]  checks the password with the mail host's login and puts
 *                                         a Webmail (user, folder: INBOX by default) in the session
 * GET  /options                           the session user's options
 * POST /options name=value...             sets options and stores them
 * </pre>
 */
public class WebmailExample extends HttpServlet {

    public static void main(String[] args) throws Exception {
        // The mail server starts first because logins look up its SMTP service; join() blocks
        // until Jetty stops.
        Main.start(new File("conf/mail.xml"));
        start(8080).join();
    }

    /**
     * Starts Jetty on a loopback port (0: a free one) with PartServlet and this servlet.
     */
    static Server start(int port) throws Exception {
        // Only the loopback address is bound; with port 0 the system picks a free port, which
        // callers read back from the connector.
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", port));
        // SESSIONS turns on HTTP sessions, where the Webmail of a logged-in user is kept between
        // requests.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(PartServlet.class, "/part");
        context.addServlet(WebmailExample.class, "/login");
        context.addServlet(WebmailExample.class, "/options");
        jetty.setHandler(context);
        jetty.start();
        return jetty;
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        try {
            // Every POST path other than /login is handled as /options.
            if (request.getServletPath().equals("/login")) {
                String user = request.getParameter("user");
                String password = request.getParameter("password");
                // Missing fields raise LoginException, so they get the same 403 as a wrong
                // password instead of a 500.
                if (user == null || password == null)
                    throw new LoginException("Missing user or password");
                SMTPServer smtp = (SMTPServer) Main.getMainServer().getServices(SMTPServer.class).get(0);
                // A throwaway Subject is passed in; only whether login() throws matters here.
                smtp.getMailHostByUser(user).login(new Subject(),
                    new BasicCallbackHandler(user, password.toCharArray()));

                // The Webmail is built only after a successful login, and it replaces any earlier
                // one in the session.
                Webmail webmail = new Webmail();
                webmail.setUserName(user);
                String folder = request.getParameter("folder");
                webmail.setFolderName(folder == null ? MailFolder.INBOX : folder);
                request.getSession().setAttribute("webmail", webmail);
            }
            else {
                // Throws ServletException when the session holds no Webmail.
                Options options = options(request);
                for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    // Only names already present in the options are copied, so unknown fields such
                    // as color are dropped.
                    if (options.containsKey(name))
                        options.setProperty(name, request.getParameter(name));
                }
                options.store();
            }
        }
        catch (LoginException le) {
            // The early return keeps a failed login from falling through to doGet.
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Login failed: " + le.getMessage());
            return;
        }
        catch (MailException | ServiceException e) {
            // Mail and service errors become ServletException, which the container answers with
            // status 500.
            throw new ServletException(e.getMessage(), e);
        }
        // The response to a successful POST echoes the new state, for example "alice INBOX" after
        // a login.
        doGet(request, response);
    }

    /**
     * Writes the session's user and folder (/login) or the user's options (/options).
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        response.setContentType("text/plain; charset=utf-8");
        PrintWriter out = response.getWriter();
        try {
            if (request.getServletPath().equals("/login")) {
                Webmail webmail = webmail(request);
                out.println(webmail.getUserName() + " " + webmail.getFolderName());
            }
            else {
                // Properties.store writes a date comment line followed by one name=value line per
                // option.
                options(request).store(out, null);
            }
        }
        catch (MailException | ServiceException e) {
            throw new ServletException(e.getMessage(), e);
        }
    }

    private static Webmail webmail(HttpServletRequest request) throws ServletException {
        // getSession() makes a new empty session when the client has none, so a client that has
        // not logged in ends up here with null.
        Webmail webmail = (Webmail) request.getSession().getAttribute("webmail");
        if (webmail == null)
            throw new ServletException("User session has expired");
        return webmail;
    }

    /**
     * A new Options is built for each request and keyed by the session user, so nothing is cached
     * between requests.
     */
    private static Options options(HttpServletRequest request)
        throws ServletException, ServiceException, MailException
    {
        Options options = new Options();
        options.setUserName(webmail(request).getUserName());
        return options;
    }
}
