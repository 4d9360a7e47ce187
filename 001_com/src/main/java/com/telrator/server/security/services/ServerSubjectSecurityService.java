package com.telrator.server.security.services;

import com.telrator.common.services.security.SubjectSecurityService;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.CredentialAuthenticator;

import javax.security.auth.Subject;

public class ServerSubjectSecurityService implements SubjectSecurityService
{
	/**
	 * Establishes the security context for the supplied identification information.  This method is
	 * equivalent to calling establishSubject(u, p, d, null);
	 *
	 * @return an initial Subject
	 */
	public Subject establishSubject(String userName, String password, String domain) throws Exception
	{
		// The three-argument form starts from no previous subject.
		return establishSubject(userName, password, domain, null);
	}

	/**
	 * Establishes the security context for the supplied identification information.
	 *
	 * @return a Subject for the supplied information
	 */
	public Subject establishSubject(String userName, String password, String domain, Subject oldSubject) throws Exception
	{
		AuthenticatorContext ctx = new AuthenticatorContext();
		ctx.setSubject(oldSubject);  // may be null.

        RepositoryManager rm = RepositoryManager.Provider.getInstance();
        // The connection is closed in the finally block whether authentication succeeds or throws.
        // An authentication failure reaches the caller as an exception.
        RepositoryConnection repoConn = rm.getReadOnlyConnection();
        try
        {
            ctx.setRepositoryConnection(repoConn);
            CredentialAuthenticator credAuthenticator = new CredentialAuthenticator(ctx);
            credAuthenticator.authenticate(userName, domain, password);

            // called only for its side effects; the result is not used
            credAuthenticator.getSession();

            // The subject is read while the connection is still open. The finally block closes the
            // connection after this value is computed.
            return (ctx.getSubject());
        }
        finally
        {
            if (repoConn != null)
                repoConn.close(true);
        }
	}
}
