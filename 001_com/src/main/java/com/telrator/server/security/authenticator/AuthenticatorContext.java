/*
 * Per-attempt state shared by the authenticators: the repository connection, JAAS Subject and auth
 * properties, plus the status, identity, session and error each step records. The Subject and the
 * property map are created lazily when first requested. A context can also be parked on the
 * current thread with setDeferredContext and picked up once by newOrDeferredContext, which
 * otherwise builds a fresh one.
 */
package com.telrator.server.security.authenticator;

import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.session.Session;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

public class AuthenticatorContext {
    private static final ThreadLocal<AuthenticatorContext> DEFERRED_CONTEXT = new ThreadLocal<AuthenticatorContext>();

    private RepositoryConnection repoConn;
    private Subject subject;
    private Map<String, ?> authProperties;
    private AuthenticatorStatus authStatus;
    private String licenseToken;
    private String errorMessage;
    private Session session;
    private AuthIdentity  identity;
    private String authToken;
    private boolean allowRetry;
    /**
     * Defaults to true, so anonymous login is refused only when a caller clears this or the
     * configuration disables it.
     */
    private boolean allowAnonymous = true;

    public AuthenticatorContext() {
        this(false);
    }

    /**
     * Without allocation, the subject stays null until getSubject(true), resetSubject or
     * setSubject supplies one.
     */
    public AuthenticatorContext(boolean allocSubject) {
        if (allocSubject) {
            subject = new Subject();
        }
    }

    public AuthenticatorStatus getStatus() {
        return authStatus;
    }

    public RepositoryConnection getRepositoryConnection() {
        return repoConn;
    }

    public Subject getSubject() {
        return getSubject(true);
    }

    /**
     * With create false nothing is allocated and null may come back, so callers passing the result
     * on must accept null. Creation is locked on this, so concurrent getSubject(true) calls end
     * with the same Subject.
     */
    public Subject getSubject(boolean create) {
        if (create) {
            synchronized(this) {
                if (subject == null) {
                    subject = new Subject();
                }
            }
        }
        return subject;
    }

    public String getLicenseToken() {
        return licenseToken;
    }

    public Map<String, ?> getAuthProperties() {
        // Never returns null: a missing map, including one cleared by setAuthProperties(null), is
        // replaced by an empty HashMap.
        synchronized(this) { if (authProperties == null) {
            authProperties = new HashMap<String, Object>();
        }
        }
        return authProperties;
    }

    public Session getSession() {
        return session;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public AuthIdentity getIdentity() {
        return identity;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setStatus(AuthenticatorStatus authStatus) {
        this.authStatus = authStatus;
    }

    public void setRepositoryConnection(RepositoryConnection repoConn) {
        this.repoConn = repoConn;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public void resetSubject() {
        this.subject = new Subject();
    }

    public void setLicenseToken(String licenseToken) {
        this.licenseToken = licenseToken;
    }

    public void setAuthProperties(Map<String, ?> authProperties) {
        this.authProperties = authProperties;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setIdentity(AuthIdentity identity) {
        this.identity = identity;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setAllowRetry(boolean allowRetry) {
        this.allowRetry =  allowRetry;
    }

    public boolean isAllowRetry() {
        return allowRetry;
    }

    public boolean isAllowAnonymous() {
        return allowAnonymous;
    }

    public void setAllowAnonymous(boolean allowAnonymous) {
        this.allowAnonymous = allowAnonymous;
    }

    /**
     * The deferred context is handed out once. It is removed from the thread before returning, so
     * the next call on that thread builds a new context. Setting null has the same effect as never
     * setting one.
     */
    public static AuthenticatorContext newOrDeferredContext() {
        AuthenticatorContext ctx = DEFERRED_CONTEXT.get();
        if (ctx != null) {
            DEFERRED_CONTEXT.remove();
            return ctx;
        }
        return new AuthenticatorContext();
    }

    public static void setDeferredContext(AuthenticatorContext ctx) {
        DEFERRED_CONTEXT.set(ctx);
    }
}
