/*
 * Validates WS-Security username token passwords by passing plaintext and digest requests to the
 * credential authenticator over a read-only repository connection. validate returns true on
 * success and wraps any authentication failure in PasswordValidationException. It returns false
 * only for request types it does not handle.
 */
package com.telrator.server.ws.policy;

import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.CredentialAuthenticator;
import com.sun.xml.wss.impl.callback.PasswordValidationCallback;
import com.sun.xml.wss.impl.callback.ValidatorExtension;

import java.util.Map;

public class PasswordValidator extends PasswordValidationCallback.WsitDigestPasswordValidator 
        implements PasswordValidationCallback.PasswordValidator, ValidatorExtension 
{
    @Override
    public boolean validate(PasswordValidationCallback.Request request) throws PasswordValidationCallback.PasswordValidationException 
    {
        // Context and connection are set up before the request type is checked, so they exist even
        // when the request falls through to false.
        AuthenticatorContext ctx = AuthenticatorContext.newOrDeferredContext();
        RepositoryManager manager = RepositoryManager.Provider.getInstance();
        RepositoryConnection repoConn = manager.getReadOnlyConnection();
        ctx.setRepositoryConnection(repoConn);
        String userName;
        String pwd;

        if (request instanceof PasswordValidationCallback.PlainTextPasswordRequest) 
        {
            PasswordValidationCallback.PlainTextPasswordRequest ptreq = ((PasswordValidationCallback.PlainTextPasswordRequest) request);
            userName = ptreq.getUsername();
            pwd = ptreq.getPassword();
            String domain = null;
            // Same domain split as the security adapter: "jdoe@sales" becomes user "jdoe" and
            // domain "sales". A null username reaches the authenticator with a null domain.
            if (null != userName) 
            {
                String[] parts = userName.split("@");
                if (parts.length > 1) {
                    domain = parts[1];
                    userName = parts[0];
                }
            }

            try {
                CredentialAuthenticator authenticator = new CredentialAuthenticator(ctx);
                authenticator.authenticate(userName, domain, pwd);
                // The session is requested after authenticate succeeds; its return value is
                // discarded.
                authenticator.getSession();
                return true;
            } 
            catch (Exception e) 
            {
                throw new PasswordValidationCallback.PasswordValidationException(e);
            }
        } 
        else if (request instanceof PasswordValidationCallback.DigestPasswordRequest) 
        {
            // Digest requests keep the username whole, with no domain split.
            PasswordValidationCallback.DigestPasswordRequest ptreq = ((PasswordValidationCallback.DigestPasswordRequest) request);
            String digest = ptreq.getDigest();
            userName = ptreq.getUsername();
            String created = ptreq.getCreated();
            String nonce = ptreq.getNonce();
            try 
            {
                CredentialAuthenticator authenticator = new CredentialAuthenticator(ctx);
                authenticator.authenticateDigest(userName, digest, nonce, created);
                authenticator.getSession();
                return true;
            } 
            catch (Exception e) 
            {
                throw new PasswordValidationCallback.PasswordValidationException(e);
            }
        }
        // Requests that are neither plaintext nor digest are not validated here.
        return false;
    }

    /**
     * No-op; nothing is set on the request.
     */
    @Override
    public void setPassword(PasswordValidationCallback.Request request) {
          // Need not be implemented.
    }

    private Map runtimeProps = null;
    @Override
    public void setRuntimeProperties(java.util.Map props) {
      // Keeps the map the runtime hands over.
      runtimeProps = props;
    }
}
