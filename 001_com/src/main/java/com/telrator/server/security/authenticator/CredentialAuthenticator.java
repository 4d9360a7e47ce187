/*
 * Authenticates with user credentials through the AuthenticationManager: a plain name and
 * password, a password digest with nonce and creation time, or HTTP digest properties. Each result
 * goes through setIdentity, so credentials naming different users across calls fail the context.
 * Only the plain-password path caches the password in the subject for a later makeSession.
 */
package com.telrator.server.security.authenticator;

import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.security.authentication.CisUserCredential;
import com.telrator.server.security.AuthenticationManager;

import java.util.Map;

import javax.security.auth.Subject;

public class CredentialAuthenticator extends CisAuthenticator {

    public CredentialAuthenticator(AuthenticatorContext ctx) {
        super(ctx);
    }

    public void authenticate(String userName, String domainName, String password)
                             throws CompositeSecurityException {
        // The substituted domain is also the one stored in the cached credential.
        if (domainName == null) {
            domainName = "composite";
        }
        // Passing false leaves a missing subject uncreated; the manager then receives null and no
        // password is cached.
        Subject subject = ctx.getSubject(false);
        AuthenticationManager am = AuthenticationManager.Provider.getInstance();
        setIdentity(
                am.authenticate(ctx.getRepositoryConnection(),
                                userName,
                                domainName,
                                password,
                                ctx.getAuthProperties(),
                                subject));

        // Cache the password so that it can be used later on to start a session (if needed).
        if (subject != null) {
            // This runs only after setIdentity, so nothing is cached when authenticate throws.
            subject.getPrivateCredentials().add(new CisUserCredential(userName, password, domainName));
        }
    }

    public void authenticateDigest(String userName, String passwordDigest, String nonce, String created)
                                   throws CompositeSecurityException {
        AuthenticationManager am = AuthenticationManager.Provider.getInstance();
        setIdentity(
                am.authenticateDigest(ctx.getRepositoryConnection(),
                                      userName,
                                      passwordDigest,
                                      nonce,
                                      created,
                                      ctx.getAuthProperties()));
    }

    public void authenticateHttpDigest(Map<String, String> digestProps) throws CompositeSecurityException {
        AuthenticationManager am = AuthenticationManager.Provider.getInstance();
        setIdentity(
                am.authenticateHttpDigest(ctx.getRepositoryConnection(),
                                          digestProps,
                                          ctx.getAuthProperties()));
    }

}
