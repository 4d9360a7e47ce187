/*
 * Checks WS-Security username credentials against the repository, for plain passwords and for
 * password digests. Each method builds an authenticator context with a read-only repository
 * connection, runs the credential authenticator and then asks it for a session. Success returns
 * true. Any exception marks the context as failed, stores its message and is rethrown as
 * XWSSecurityException, so false is never returned.
 */
package com.telrator.server.ws.policy;

import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.AuthenticatorStatus;
import com.telrator.server.security.authenticator.CredentialAuthenticator;
import com.sun.xml.wss.RealmAuthenticationAdapter;
import com.sun.xml.wss.XWSSecurityException;

import javax.security.auth.Subject;

public class CISAuthenticationAdapter extends RealmAuthenticationAdapter 
{
    
    public boolean authenticate(Subject callerSubject, String username, String password) throws XWSSecurityException
    {
        String domain = null;
        String userName = username;
        if (null != userName)
        {
            // Splits off an optional domain. "jdoe@sales" gives user "jdoe" and domain "sales",
            // and "jdoe@sales@x" keeps only "sales" as the domain. "jdoe@" yields a single part
            // because split drops trailing empty strings, so the user stays "jdoe@" with no
            // domain.
            String[] parts = userName.split("@");
            if (parts.length > 1) {
                domain = parts[1];
                userName = parts[0];
            }
                  
            AuthenticatorContext ctx = AuthenticatorContext.newOrDeferredContext();
            RepositoryManager manager = RepositoryManager.Provider.getInstance();
            RepositoryConnection repoConn = manager.getReadOnlyConnection();
            ctx.setRepositoryConnection(repoConn);
          
            try {
                CredentialAuthenticator authenticator = new CredentialAuthenticator(ctx);
                authenticator.authenticate(userName, domain, password);
                authenticator.getSession();
                return true;
            }
            catch (Exception e)
            {
                // The failure is recorded on the context before the exception leaves.
                ctx.setStatus(AuthenticatorStatus.AUTH_FAILURE);
                ctx.setErrorMessage(e.getMessage());
                throw new XWSSecurityException(e);
            }
        }
        else
        {
            throw new XWSSecurityException("Username missing");
        }
        
    }
    
    /**
     * Unlike the plain variant, the username goes to authenticateDigest unsplit, any domain part
     * included.
     */
    public boolean authenticate(Subject callerSubject, String username, String passwordDigest, String nonce, String created) throws XWSSecurityException{
        
        String userName = username;
        if (userName != null)
        {
   
            AuthenticatorContext ctx = AuthenticatorContext.newOrDeferredContext();
            RepositoryManager manager = RepositoryManager.Provider.getInstance();
            RepositoryConnection repoConn = manager.getReadOnlyConnection();
            ctx.setRepositoryConnection(repoConn);
            
            try {
                CredentialAuthenticator authenticator = new CredentialAuthenticator(ctx);
                authenticator.authenticateDigest(userName, passwordDigest, nonce, created);
                authenticator.getSession();
                return true;
            }
            catch (Exception e)
            {
                ctx.setStatus(AuthenticatorStatus.AUTH_FAILURE);
                ctx.setErrorMessage(e.getMessage());
                throw new XWSSecurityException(e);
            }  
        }
        else
        {
            throw new XWSSecurityException("Missing User name");
        }
    }
    
    
}
