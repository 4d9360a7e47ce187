/*
 * Base authenticator that turns an identity recorded in the shared AuthenticatorContext into a
 * session. Subclasses report results through setIdentity, which moves the context to
 * AUTH_IDENTITY, or setError, which moves it to AUTH_FAILURE. makeSession, reached directly or
 * through getSession, then starts a session with CisSessionHelper and marks AUTH_SESSION.
 * loadSession instead restores a session from a token.
 */
package com.telrator.server.security.authenticator;

import com.telrator.common.security.EncryptedString;
import com.telrator.common.security.authentication.CisUserCredential;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.User;
import com.telrator.server.session.Session;
import com.telrator.server.soa.runtime.core.CisSessionHelper;

import java.util.Set;

import javax.security.auth.Subject;

public class CisAuthenticator {

    protected AuthenticatorContext ctx;

    public CisAuthenticator() {
    }


    public CisAuthenticator(AuthenticatorContext ctx) {
        this.ctx = ctx;
    }

    public AuthenticatorContext getContext() {
        return ctx;
    }

    /**
     * Returns the cached session if there is one; otherwise an identity is turned into a new
     * session, and with neither it returns null rather than failing.
     */
    public Session getSession() throws Exception {
        Session session = ctx.getSession();
        if (session != null) {
            return session;
        }

        AuthIdentity identity = ctx.getIdentity();
        if (identity != null) {
            makeSession();
            return ctx.getSession();
        }
        return null;
    }

    /**
     * Requires an identity in the context. When the identity carries only a user id, as after
     * setIdentity(int), the user is loaded through the repository connection.
     */
    protected void makeSession() throws Exception {
        RepositoryConnection repoConn = ctx.getRepositoryConnection();
        User user = ctx.getIdentity().getUser();
        if (user == null) {
            user = repoConn.getUser(ctx.getIdentity().getUserId());
        }
        String hostName = (String) ctx.getAuthProperties().get("RemoteHost");
        String licenseToken = ctx.getLicenseToken();
        EncryptedString passwd = user.getPassword();
        String clearTextPassword = null;

        // Without a stored password, fall back to the clear text password cached in the subject's
        // CisUserCredential for this user
        Subject subject = ctx.getSubject();
        Set<CisUserCredential> creds = subject.getPrivateCredentials(CisUserCredential.class);
        // A cached credential is used only when the user has no stored password and exactly one
        // CisUserCredential is present. It must match the user name and the domain, with a null
        // credential domain counting as composite: user bob in domain composite with credential
        // (bob, pw, null) gets pw.
        if (passwd == null && creds != null && creds.size() == 1) {
            for (CisUserCredential cred : creds) {
                if (user.getName().equals(cred.getUserName())) {
                    if (user.getDomain().getName().equals(cred.getDomainName()) ||
                        (cred.getDomainName() == null && "composite".equals(user.getDomain().getName()))) {
                        clearTextPassword = cred.getPassword();
                    }
                }
            }
        }

        // The stored password's clear text wins; otherwise the matched cached password is used, or
        // null when nothing matched.
        Session session = CisSessionHelper.startSession(user,
                                                        hostName,
                                                        licenseToken,
                                                        passwd == null ? clearTextPassword : passwd.getClearText(),
                                                        ctx.getAuthProperties(),
                                                        subject);
        // The subject then holds the new session as a private credential.
        subject.getPrivateCredentials().add(session);
        setSession(session);
    }

    protected void loadSession(String sessionToken) {
        Session session = CisSessionHelper.loadSessionFromToken(sessionToken);
        if (session != null) {
            setSession(session);
        } else {
            // A token that yields no session fails the attempt but marks it as retryable.
            setError("Invalid Session");
            ctx.setAllowRetry(true);
        }
    }

    protected void setSession(Session session) {
        ctx.setStatus(AuthenticatorStatus.AUTH_SESSION);
        ctx.setSession(session);
    }

    public void setIdentity(User user) {
        Subject subject = ctx.getSubject();
        subject.getPrincipals();
        AuthIdentity identity = new AuthIdentity();
        identity.setUserId(user.getId());
        identity.setUser(user);
        identity.setSubject(subject);
        setIdentity(identity);
    }

    public void setIdentity(int userId) {
        AuthIdentity identity = new AuthIdentity();
        identity.setUserId(userId);
        identity.setUser(null);
        identity.setSubject(ctx.getSubject());
        setIdentity(identity);
    }

    /**
     * The first identity is accepted. A later one must name the same user id: 7 then 7 replaces
     * it, while 7 then 9 fails and keeps identity 7.
     */
    protected void setIdentity(AuthIdentity identity) {
        assert(identity != null) : "Identity may not be null";
        AuthIdentity ctxIdentity = ctx.getIdentity();
        if (ctxIdentity == null) {
            ctx.setIdentity(identity);
            ctx.setStatus(AuthenticatorStatus.AUTH_IDENTITY);
        } else if (ctxIdentity.getUserId() != identity.getUserId()) {
            setError("The credentials presented do not identify the same user.");
        } else {
            ctx.setIdentity(identity);
            ctx.setStatus(AuthenticatorStatus.AUTH_IDENTITY);
        }
    }

    protected void setError(String message) {
        ctx.setErrorMessage(message);
        ctx.setStatus(AuthenticatorStatus.AUTH_FAILURE);
    }

}
