/*
 * Checks a user name and password against a properties file as a JAAS login module. login asks the
 * callback handler for both, reloads the file on each call and compares them. commit adds the
 * principal that login created to the subject, abort drops it, and logout removes it again. The
 * principal field carries the result of login into these later phases.
 */
package SK.almevik.dwarf.auth.login;

import com.sun.security.auth.UserPrincipal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * JAAS login module checking a password against a properties file of
 * <code>user=password</code> lines, named by the option <code>file</code>.
 * A successful login adds a <code>UserPrincipal</code> to the subject.
 */
public class PasswordLoginModule implements LoginModule {

    private Subject subject;

    private CallbackHandler handler;

    private String file;

    private UserPrincipal principal;

    public void initialize(Subject subject, CallbackHandler handler,
            Map sharedState, Map options) {
        this.subject = subject;
        this.handler = handler;
        this.file = (String)options.get("file");
    }

    public boolean login() throws LoginException {
        NameCallback name = new NameCallback("user: ");
        PasswordCallback password = new PasswordCallback("password: ", false);
        try {
            // Any failure of the handler, such as UnsupportedCallbackException for a callback it
            // does not know, becomes a LoginException.
            handler.handle(new Callback[] { name, password });
        } catch (Exception e) {
            throw new LoginException("Error while reading credentials: " + e);
        }
        Properties users = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            try {
                users.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new LoginException("Error while reading password file " + file);
        }
        String expected = users.getProperty(name.getName());
        char[] given = password.getPassword();
        // A name absent from the file, a null password or any differing character fails the login;
        // the comparison is exact and case-sensitive.
        if (expected == null || given == null || !expected.equals(new String(given))) {
            throw new FailedLoginException("Invalid user name or password");
        }
        principal = new UserPrincipal(name.getName());
        return true;
    }

    public boolean commit() {
        // Without a successful login there is no principal, so commit adds nothing and returns
        // false, which tells JAAS to ignore this module.
        if (principal == null) {
            return false;
        }
        subject.getPrincipals().add(principal);
        return true;
    }

    public boolean abort() {
        principal = null;
        return true;
    }

    public boolean logout() {
        if (principal != null) {
            subject.getPrincipals().remove(principal);
        }
        principal = null;
        return true;
    }
}
