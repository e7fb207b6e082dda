/*
 * Drives login, logout, the need-login check, SSO users, certificate binding and composite
 * authentication through the security classes, using in-memory StdUserRegistry instances.
 * MapAuthenticator supplies digests made by Securities.createPassord, Manager adds a role
 * attribute, and loginAction wires both into a StdLoginPolicy and a LoginAction. The journal
 * lambda records each login's _JnlState. JUnit creates a new instance per test method by default,
 * so the registries and the journal start empty in every test.
 */
package com.fenvetix.amber.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetix.amber.core.Context;
import com.fenvetix.amber.core.CoreException;
import com.fenvetix.amber.core.User;
import com.fenvetix.amber.core.UserEx;
import com.fenvetix.amber.core.impl.DefaultContext;
import com.fenvetix.amber.security.au.Authenticator;
import com.fenvetix.amber.security.au.CompositeAuthenticator;
import com.fenvetix.amber.security.au.StdAuthenticator;
import com.fenvetix.amber.security.lc.LoginAction;
import com.fenvetix.amber.security.lc.LogoutAction;
import com.fenvetix.amber.security.lc.NeedLoginInterceptor;
import com.fenvetix.amber.security.lc.StdLoginPolicy;
import com.fenvetix.amber.security.um.SsoUserManager;
import com.fenvetix.amber.security.um.StdUserManager;
import com.fenvetix.amber.security.ur.StdUserEntryFactory;
import com.fenvetix.amber.security.ur.StdUserRegistry;
import com.fenvetix.amber.security.ur.UserRegistry;
import com.fenvetix.amber.util.chain.Chain;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The security jobs through the part's own classes, with in-memory registries; the engine is
 * played by the stand-in's DefaultContext.
 */
public class SecurityTest {

    /** An authenticator whose store is a map: user to its digest (and CN binding). */
    static class MapAuthenticator extends StdAuthenticator {
        /**
         * Maps each user to an entry holding its password digest under password and an optional CN
         * binding under certCN.
         */
        final Map<String, Map<String, String>> store = new HashMap<String, Map<String, String>>();

        MapAuthenticator add(String user, String password, String cn) throws Exception {
            Map<String, String> entry = new HashMap<String, String>();
            // The digest uses a null cif, so nothing follows the second separator.
            entry.put("password", Securities.createPassord(user.getBytes("UTF-8"), password.getBytes("UTF-8"), null));
            if (cn != null) {
                entry.put("certCN", cn);
            }
            store.put(user, entry);
            return this;
        }

        @Override
        protected Map<String, String> queryAuthentication(String user, String cif) {
            Map<String, String> entry = store.get(user);
            // An unknown user gets an empty map rather than null.
            return entry == null ? new HashMap<String, String>() : entry;
        }
    }

    static class Manager extends StdUserManager {
        @Override
        protected void init(UserEx user, Context ctx) {
            // Manager's init sets role to teller on each user, as standardLogin checks.
            user.setAttribute("role", "teller");
        }
    }

    final List<String> journal = new ArrayList<String>();
    final StdUserRegistry success = new StdUserRegistry();
    final StdUserRegistry fail = new StdUserRegistry();

    LoginAction loginAction(Authenticator authenticator) throws Exception {
        StdLoginPolicy policy = new StdLoginPolicy();
        policy.setSuccessRegistry(success);
        policy.setFailRegistry(fail);
        policy.setUserEntryFactory(new StdUserEntryFactory());
        // There is no container here, so afterPropertiesSet is called by hand before the policy is
        // used.
        policy.afterPropertiesSet();
        Manager manager = new Manager();
        manager.setAuthenticator(authenticator);
        manager.setLoginPolicy(policy);
        // Called per login attempt. In standardLogin a success and then a failure leave the
        // entries 1 and 2.
        manager.setLoginJournal((ctx, user) -> journal.add((String) ctx.getModel("_JnlState")));
        LoginAction action = new LoginAction();
        action.setUserManager(manager);
        return action;
    }

    static DefaultContext login(String user, String password) {
        DefaultContext ctx = new DefaultContext();
        ctx.setModel("userId", user);
        ctx.setModel("password", password);
        // x-source is copied onto the logged-in user; the password is not.
        ctx.setAttribute("x-source", "127.0.0.1");
        return ctx;
    }

    static String code(CoreException e) {
        return e.getCode();
    }

    @Test
    void standardLogin() throws Exception {
        LoginAction action = loginAction(new MapAuthenticator().add("alice", "secret", null));
        DefaultContext ok = login("alice", "secret");
        action.execute(ok);
        User user = ok.getUser();
        assertEquals("alice", user.getUserId());
        assertEquals("teller", user.getAttribute("role"));
        assertEquals("127.0.0.1", user.getAttribute("x-source"));
        assertNull(user.getAttribute("x-password"));
        assertEquals(UserRegistry.MATCH, success.containsEntry("alice", user.getUUID()));

        DefaultContext wrong = login("alice", "guess");
        assertEquals("user_authentication_fail", code(assertThrows(AuthenticationException.class, () -> action.execute(wrong))));
        // A failed login leaves no user in the context.
        assertNull(wrong.getUser());
        assertEquals(java.util.Arrays.asList("1", "2"), journal);

        // A missing userId is refused with userId_undefined.
        assertEquals("userId_undefined", code(assertThrows(CoreException.class, () -> action.execute(login(null, "x")))));
        DefaultContext captcha = login("alice", "secret");
        captcha.setModel("x-captcha", "ab12");
        // The captcha in the model must equal the one in the session. zz99 against ab12 is
        // refused, and the match afterwards logs in.
        captcha.setSessionAttribute("x-captcha", "zz99");
        assertEquals("captcha_mismatch", code(assertThrows(AuthenticationException.class, () -> action.execute(captcha))));
        captcha.setSessionAttribute("x-captcha", "ab12");
        action.execute(captcha);
        assertEquals("alice", captcha.getUser().getUserId());
    }

    @Test
    void certificateChecks() throws Exception {
        LoginAction action = loginAction(new MapAuthenticator().add("alice", "secret", "alice").add("bob", "pw", "bob"));
        DefaultContext withCert = login("alice", "secret");
        // Alice's certificate CN matches her stored certCN, so the login succeeds.
        withCert.setAttribute("x-certification", certificate("alice", false));
        action.execute(withCert);
        DefaultContext otherCert = login("bob", "pw");
        // Bob presenting a certificate with CN alice fails the binding check.
        otherCert.setAttribute("x-certification", certificate("alice", false));
        assertEquals("cert_binding_mismatch", code(assertThrows(AuthenticationException.class, () -> action.execute(otherCert))));
        DefaultContext expired = login("alice", "secret");
        expired.setAttribute("x-certification", certificate("alice", true));
        assertEquals("cert_expired", code(assertThrows(AuthenticationException.class, () -> action.execute(expired))));
    }

    static X509Certificate certificate(String cn, boolean expired) throws Exception {
        File dir = Files.createTempDirectory("cert").toFile();
        File store = new File(dir, "k.p12");
        // Runs the running JDK's keytool to create an RSA key pair whose subject CN is cn, valid
        // for 2 days, in a throwaway PKCS12 store.
        List<String> cmd = new ArrayList<String>(java.util.Arrays.asList(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "k",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + cn + ",O=amber", "-validity", "2",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit"));
        if (expired) {
            cmd.add("-startdate");
            // A start date fixed in the past means the 2-day validity has long ended, so
            // checkValidity reports expiry.
            cmd.add("2020/01/01 00:00:00");
        }
        // keytool must exit with 0, or the store holds no certificate.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        return (X509Certificate) ks.getCertificate("k");
    }

    /**
     * Counts how many times the interceptor let the request through.
     */
    static class Recorder implements Chain<Context, CoreException> {
        int runs;

        public void exec(Context context) {
            runs++;
        }
    }

    @Test
    void needLoginAndLogout() throws Exception {
        LoginAction action = loginAction(new MapAuthenticator().add("alice", "secret", null));
        DefaultContext session = login("alice", "secret");
        action.execute(session);
        NeedLoginInterceptor interceptor = new NeedLoginInterceptor();
        interceptor.setSuccessRegistry(success);
        Recorder chain = new Recorder();
        interceptor.exec(session, chain);
        // A logged-in, registered session passes once.
        assertEquals(1, chain.runs);

        // A context without a user is refused with user_not_login.
        assertEquals("user_not_login", code(assertThrows(NeedLoginException.class, () -> interceptor.exec(new DefaultContext(), chain))));
        // a second login elsewhere kicks the first one off
        action.execute(login("alice", "secret"));
        // The first session's UUID no longer matches the one registered for alice.
        assertEquals("user_kickoff", code(assertThrows(NeedLoginException.class, () -> interceptor.exec(session, chain))));

        DefaultContext current = login("alice", "secret");
        action.execute(current);
        LogoutAction logout = new LogoutAction();
        logout.setSuccessRegistry(success);
        // Logout marks the user as not logged in and removes its registry entry, so the
        // interceptor then answers user_unregistered.
        logout.execute(current);
        assertFalse(current.getUser().isLogined());
        assertEquals(UserRegistry.NOT_EXIST, success.containsEntry("alice", current.getUser().getUUID()));
        assertEquals("user_unregistered", code(assertThrows(NeedLoginException.class, () -> interceptor.exec(current, chain))));

        // a logged-out user that is still registered is removed and refused
        DefaultContext again = login("alice", "secret");
        action.execute(again);
        ((UserEx) again.getUser()).setLogined(false);
        // The still-registered entry is removed and the request is refused with user_logout; count
        // 0 confirms the removal.
        assertEquals("user_logout", code(assertThrows(NeedLoginException.class, () -> interceptor.exec(again, chain))));
        assertEquals(0, success.count());
        // None of the refusals reached the chain; only the first pass did.
        assertEquals(1, chain.runs);
    }

    @Test
    void ssoUser() throws Exception {
        // This init derives the user id from the x-token attribute.
        SsoUserManager sso = new SsoUserManager() {
            @Override
            protected void init(UserEx user, Context ctx) {
                user.setUserId(String.valueOf(user.getAttribute("x-token")));
            }
        };
        NeedLoginInterceptor interceptor = new NeedLoginInterceptor();
        // Only the SSO manager is set, so a context without a user gets one created from its
        // attributes and passes.
        interceptor.setSsoUserManager(sso);
        DefaultContext ctx = new DefaultContext();
        ctx.setAttribute("x-token", "tok-1");
        Recorder chain = new Recorder();
        interceptor.exec(ctx, chain);
        assertEquals(1, chain.runs);
        assertEquals("tok-1", ctx.getUser().getUserId());
        // A context with neither a principal nor a token is refused with no_principal_token.
        assertEquals("no_principal_token", code(assertThrows(CoreException.class, () -> sso.createUser(new DefaultContext()))));
        DefaultContext principal = new DefaultContext();
        principal.setAttribute("x-principal", (java.security.Principal) () -> "p");
        principal.setAttribute("x-token", "tok-2");
        // When x-principal is present the user carries the principal and not the token.
        assertTrue(sso.createUser(principal).getAttribute("x-principal") != null);
        assertNull(sso.createUser(principal).getAttribute("x-token"));
    }

    @Test
    void compositeStopsAtFirstFailure() throws Exception {
        final List<String> calls = new ArrayList<String>();
        CompositeAuthenticator composite = new CompositeAuthenticator();
        // The authenticators run in array order, and the first exception stops the run, so c is
        // never called.
        composite.setAuthenticators(new Authenticator[] {
                (u, c) -> calls.add("a"),
                (u, c) -> { calls.add("b"); throw new AuthenticationException("b_fail"); },
                (u, c) -> calls.add("c") });
        assertEquals("b_fail", code(assertThrows(AuthenticationException.class, () -> composite.authenticate(null, null))));
        assertEquals(java.util.Arrays.asList("a", "b"), calls);
    }
}
