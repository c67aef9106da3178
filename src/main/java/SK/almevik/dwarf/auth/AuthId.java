package SK.almevik.dwarf.auth;

import javax.security.auth.login.LoginContext;

/**
 * Identifies a successful login; holds its JAAS login context so that the
 * same context logs the subject out.
 */
public class AuthId {

    private LoginContext context;

    public AuthId(LoginContext context) {
        this.context = context;
    }

    public LoginContext getLoginContext() {
        return context;
    }
}
