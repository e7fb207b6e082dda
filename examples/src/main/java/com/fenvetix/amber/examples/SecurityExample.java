/*
 * Runs the security beans from security-example.xml through one session in order: a login with the
 * right password, a login with a wrong one, a need-login check, a logout, and the same check
 * again. The login and logout share one context, `session`, so each step sees the user the
 * previous step left on it. The wrong login gets a context of its own. The two nested classes
 * supply the stored password and the user's name.
 */
package com.fenvetix.amber.examples;

import com.fenvetix.amber.core.Context;
import com.fenvetix.amber.core.CoreException;
import com.fenvetix.amber.core.UserEx;
import com.fenvetix.amber.core.impl.DefaultContext;
import com.fenvetix.amber.security.Securities;
import com.fenvetix.amber.security.au.StdAuthenticator;
import com.fenvetix.amber.security.lc.LoginAction;
import com.fenvetix.amber.security.lc.LogoutAction;
import com.fenvetix.amber.security.lc.NeedLoginInterceptor;
import com.fenvetix.amber.security.um.StdUserManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Plays the engine for the security part: logins with a right and a wrong password, a need-login
 * check and a logout, on the beans of security-example.xml (Redis must be up).
 */
public class SecurityExample {

    /** The password store: one user, alice, with password "secret". */
    public static class MapAuthenticator extends StdAuthenticator {
        /**
         * Gives alice a "password" entry built by Securities.createPassord from her user id,
         * "secret" and the cif passed in; any other user gets an empty map.
         */
        @Override
        protected Map<String, String> queryAuthentication(String user, String cif) {
            Map<String, String> store = new HashMap<String, String>();
            if ("alice".equals(user)) {
                store.put("password", Securities.createPassord(user.getBytes(StandardCharsets.UTF_8),
                        "secret".getBytes(StandardCharsets.UTF_8), cif));
            }
            return store;
        }
    }

    public static class MapUserManager extends StdUserManager {
        /**
         * Sets a "name" attribute on the user passed in, which is the value main prints after the
         * successful login.
         */
        @Override
        protected void init(UserEx user, Context ctx) {
            user.setAttribute("name", "Alice");
        }
    }

    /**
     * Puts userId and password in the model and x-source as an attribute, so each call gives a
     * separate request context.
     */
    static DefaultContext request(String user, String password) {
        DefaultContext ctx = new DefaultContext();
        ctx.setModel("userId", user);
        ctx.setModel("password", password);
        ctx.setAttribute("x-source", "127.0.0.1");
        return ctx;
    }

    public static void main(String[] args) throws Exception {
        ClassPathXmlApplicationContext spring = new ClassPathXmlApplicationContext("security-example.xml");
        try {
            LoginAction login = spring.getBean(LoginAction.class);
            NeedLoginInterceptor needLogin = spring.getBean(NeedLoginInterceptor.class);
            LogoutAction logout = spring.getBean(LogoutAction.class);

            // This context is kept as the session, and main later reads the logged-in user from it
            // through getUser.
            DefaultContext session = request("alice", "secret");
            login.execute(session);
            System.out.println("login alice/secret: " + session.getUser().getUserId() + " "
                    + session.getUser().getAttribute("name"));
            try {
                // The wrong password goes in a fresh context, so the session's user is left alone.
                login.execute(request("alice", "wrong"));
            } catch (CoreException e) {
                System.out.println("login alice/wrong: " + e.getCode());
            }
            // The lambda is the rest of the chain; it prints only if the interceptor lets the call
            // through.
            needLogin.exec(session, ctx -> System.out.println("need-login check: passed"));
            logout.execute(session);
            // Reads the logged-in flag after logout from the user that the session still holds.
            System.out.println("logout: logined=" + session.getUser().isLogined());
            try {
                // After the logout this check is expected to end in a CoreException, whose code is
                // printed.
                needLogin.exec(session, ctx -> System.out.println("need-login check: passed"));
            } catch (CoreException e) {
                System.out.println("need-login check after logout: " + e.getCode());
            }
        } finally {
            // Closing in finally releases the Spring context even when a step throws something
            // other than a caught CoreException.
            spring.close();
        }
    }
}
