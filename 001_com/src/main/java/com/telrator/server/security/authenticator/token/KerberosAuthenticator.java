package com.telrator.server.security.authenticator.token;

import com.telrator.common.StackTraceUtil;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.authentication.ntlm.IServerContext;
import com.telrator.common.security.authentication.ntlm.NTLM;
import com.telrator.common.security.authentication.ntlm.SSPIException;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.DomainManager;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.TokenAuthenticator;

import java.util.Map;

import org.mortbay.jetty.security.B64Code;

public class KerberosAuthenticator extends TokenAuthenticator {

   // variables ///////////////////////////////////////////////////////////////

   private static final Logger logger = Logger.getLogger(KerberosAuthenticator.class);

   /**
    * Configuration key for a map from a Windows domain name (the part before the backslash) to the
    * name of a repository domain.
    */
   private static String DOMAIN_MAPPING_CFG = "/server/config/security/authentication/WindowsDomainMapping";

   /**
    * Created in the constructor and set to null once it is disposed, so the catch block can tell
    * whether it still needs releasing.
    */
   private IServerContext serverContext;
   private String serverChallenge;

   // constructor /////////////////////////////////////////////////////////////

   public KerberosAuthenticator( AuthenticatorContext ctx, String authScheme) throws Exception {
      super(ctx, authScheme);
      logger.info("Using the windows SSPI facilities");
      NTLM.init();
      // A scheme label equal to "Kerberos" in any case gets a Kerberos-only context; any other
      // label, such as "Negotiate", gets a Negotiate context.
      if ( TokenScheme.KERBEROS.getLabel().equalsIgnoreCase(authScheme) ) {
         // Check KERBEROS token
         serverContext = NTLM.createKerberosServerContext();
      } else {
         // Negotiate token
         serverContext = NTLM.createNegotiateServerContext();
      }
   }

   // methods /////////////////////////////////////////////////////////////////

   @Override
   public void authenticate( String tokenText ) {
      // These checks run only when assertions are enabled; otherwise a null token fails inside the
      // try block and is reported through setError.
      assert ((tokenText != null) && (tokenText.trim().length() > 0)) : "Kerberos token may not be null/empty.";
      assert (serverContext != null) : "Server context unavailable";

      try {
         // The token arrives base64-encoded; done tells whether this single token finished the
         // exchange.
         serverContext.accept(B64Code.decode(tokenText.toCharArray()));
         if ( serverContext.done() ) {
            // The name is only available while impersonating the client, so impersonation is
            // reverted right after reading it and before the context is released.
            serverContext.impersonateClient();
            String userName = serverContext.getUserName();
            serverContext.revertImpersonation();
            serverContext.dispose();
            serverContext = null;
            // Any exception from the mapping or the user lookup falls into the catch below and
            // becomes the error text.
            processIdentity(userName);
         } else {
            // An unfinished exchange gets no challenge here: the context is dropped and the
            // attempt fails.
            serverContext.dispose();
            serverContext = null;
            setError("Kerberos Token is not acceptable, please check the service principal " +
               "name and the windows service account!");
         }
      } catch ( Exception e ) {
         // The failure may have come before disposal, so the context is released here. A further
         // SSPIException from dispose is ignored so that the original error is the one reported.
         if ( serverContext != null ) {
            try {
               serverContext.dispose();
               serverContext = null;
            } catch ( SSPIException ee ) {
               // do nothing
            }
         }
         // The recorded error is the full stack trace, not only the message.
         setError(StackTraceUtil.getExceptionStackTrace(e));
      }
   }

   @Override
   public String getChallengeText() {
      return serverChallenge;
   }

   private void processIdentity( String samName ) throws Exception {
      assert (samName != null) : "SAM name of authenticated user may not be null";

      // The regex matches one backslash, so "CORP\jsmith" gives ["CORP", "jsmith"].
      String[] nameParts = samName.split("\\\\");
      assert (nameParts.length == 2) : "Invalid Windows domain username: " + samName;

      Map domainMapping = (Map) NewConfig.getValue(DOMAIN_MAPPING_CFG);

      // Without any mapping no Windows domain can be resolved, so the user is rejected before any
      // repository access.
      if ( (domainMapping == null) || (domainMapping.isEmpty()) ) {
         throw new Exception("The user \"" + samName + "\" cannot be " +
            "authenticated via Kerberos SSO until Domain Mappings have " +
            "been configured; contact your administrator for assistance.");
      }

      // The Windows domain part is the key; a missing or blank value means that domain has no
      // target.
      String domainName = (String) domainMapping.get(nameParts[0]);
      if ( (domainName == null) || (domainName.trim().length() == 0) ) {
         throw new Exception("No external domain has been configured for the Windows domain " +
            nameParts[0]);
      }
      String userName = nameParts[1];

      // The mapped name must name a domain in the repository with the expected category, or the
      // user is rejected.
      RepositoryConnection repoConn = ctx.getRepositoryConnection();
      Domain domain = repoConn.getDomain(domainName);
      // category 3 is an external domain
      if ( domain == null || domain.getDomainTypeCategory() != 3 ) {
         throw new Exception("The configured domain \"" + domainName + "\" " +
            "for the user \"" + userName + "\" is either invalid or is not " +
            "an external domain.");
      }

      // The identity is set only after every check has passed.
      DomainManager dm=DomainManager.Provider.getInstance();
      setIdentity(dm.loadExternalUser(repoConn, domain, userName));
   }
}
