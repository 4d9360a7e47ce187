/*
 * Logs in the fixed anonymous user of the composite domain with no password, and starts a session
 * at once.
 */
package com.telrator.server.security.authenticator;

import com.telrator.common.config.NewConfig;
import com.telrator.server.security.AuthenticationManager;
import com.telrator.server.session.Session;

public class AnonymousAuthenticator extends CisAuthenticator {

    public AnonymousAuthenticator(AuthenticatorContext ctx) {
        super(ctx);
    }

    public void authenticate() throws Exception {
        // Both the per-context flag and the configuration switch must allow it; if either is off,
        // the attempt fails without calling the manager.
        if (!ctx.isAllowAnonymous() || !NewConfig.getBoolean("/server/config/security/enableAnonymousLogin")) {
            ctx.setErrorMessage("Anonymous user login in the Composite domain is not enabled.");
            ctx.setStatus(AuthenticatorStatus.AUTH_FAILURE);
        } else {
            AuthenticationManager authManager = AuthenticationManager.Provider.getInstance();
            setIdentity(
                    authManager.authenticate(ctx.getRepositoryConnection(),
                                             "anonymous",
                                             "composite",
                                             null,
                                             ctx.getAuthProperties(),
                                             ctx.getSubject(false)));
            // setIdentity can itself fail the context when another user's identity is already
            // there, so a session is made only on success.
            if (ctx.getStatus() != AuthenticatorStatus.AUTH_FAILURE) {
                makeSession();
            }
        }
    }

    @Override
    public Session getSession() throws Exception {
        // Authentication runs again on every call, and any status short of AUTH_SESSION becomes an
        // exception carrying the context's error message.
        authenticate();
        if (ctx.getStatus() != AuthenticatorStatus.AUTH_SESSION) {
            throw new Exception(ctx.getErrorMessage());
        }
        return super.getSession();
    }
}
