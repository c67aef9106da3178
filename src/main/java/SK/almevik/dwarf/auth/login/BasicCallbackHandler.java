/*
 * Supplies a fixed user name and password to a JAAS login module that asks for them through
 * NameCallback and PasswordCallback, such as the handler GenericServer.login passes on.
 */
package SK.almevik.dwarf.auth.login;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the name and password callbacks of a login module with a given
 * user name and password.
 */
public class BasicCallbackHandler implements CallbackHandler {

    private String user;

    private char[] password;

    public BasicCallbackHandler(String user, char[] password) {
        this.user = user;
        this.password = password;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback) {
                ((NameCallback)callbacks[i]).setName(user);
            } else if (callbacks[i] instanceof PasswordCallback) {
                ((PasswordCallback)callbacks[i]).setPassword(password);
            } else {
                // Any other callback ends the loop at once, so later callbacks stay unanswered and
                // the module's login call fails.
                throw new UnsupportedCallbackException(callbacks[i]);
            }
        }
    }
}
