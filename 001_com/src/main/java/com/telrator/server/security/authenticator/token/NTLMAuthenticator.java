/*
 * Runs the server side of a multi-step NTLM handshake through a Windows SSPI context and maps the
 * resulting Windows account to a repository identity. Each authenticate call decodes one base64
 * client message. While the exchange is unfinished, it stores the server's reply as base64
 * challenge text, sets the status to AUTH_CHALLENGE and keeps the context for the next call. Once
 * the exchange is done, it reads the user name under impersonation, disposes the context and
 * passes the name to processIdentity. Any failure disposes the context and records the exception
 * message as the error.
 */
package com.telrator.server.security.authenticator.token;

import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.authentication.ntlm.IServerContext;
import com.telrator.common.security.authentication.ntlm.NTLM;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.DomainManager;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.AuthenticatorStatus;
import com.telrator.server.security.authenticator.TokenAuthenticator;

import java.util.Map;

import org.mortbay.jetty.security.B64Code;

public class NTLMAuthenticator extends TokenAuthenticator {

   // variables ///////////////////////////////////////////////////////////////

   private static final Logger logger = Logger.getLogger(NTLMAuthenticator.class);

   /**
    * Has to survive across calls from the first client message to the last, since each call
    * continues the same exchange; it is nulled after disposal.
    */
   private IServerContext serverContext;
   /**
    * Base64 of the server's reply token, returned by getChallengeText; it is set only on a step
    * that left the exchange unfinished.
    */
   private String serverChallenge;

   // constructor /////////////////////////////////////////////////////////////

   public NTLMAuthenticator( AuthenticatorContext ctx, String authScheme ) throws Exception {
      super(ctx, authScheme);
      NTLM.init();
      serverContext = NTLM.createServerContext();
   }

   // methods /////////////////////////////////////////////////////////////////

   @Override
   public void authenticate( String tokenText ) {
      assert ((tokenText != null) && (tokenText.trim().length() > 0)) : "NTLM token may not be null/empty.";
      assert (serverContext != null) : "NTLM server context unavailable";

      // The setting is read on every call, so switching it off stops a handshake already in
      // progress and releases its context.
      if ( NewConfig.getBoolean("/server/config/security/authentication/AllowNTLM") ) {
         try {
            serverContext.accept(B64Code.decode(tokenText.toCharArray()));
            // done becomes true after the client's final message; until then the context expects
            // another round.
            if ( serverContext.done() ) {
               // Message 3 carries the client's credential response; its content is not logged
               if ( logger.isDebug() ) logger.debug("[" + Thread.currentThread().hashCode() + "] NTLM Message 3 received.");
               serverContext.impersonateClient();
               String userName = serverContext.getUserName();
               serverContext.revertImpersonation();
               serverContext.dispose();
               serverContext = null;
               if ( logger.isDebug() ) logger.debug("[" + Thread.currentThread().hashCode() + "] NTLM handshake for user " + userName + " succeeded.");
               processIdentity(userName);
            } else {
               if ( logger.isDebug() ) logger.debug("[" + Thread.currentThread().hashCode() + "] NTLM Message 1:\n " + new sun.security.util.HexDumpEncoder().encodeBuffer(B64Code.decode(tokenText.toCharArray())));
               // getToken holds the server's reply. It is base64-encoded for the client, and the
               // AUTH_CHALLENGE status tells the caller to send it back and wait for the next
               // message.
               serverChallenge = new String(B64Code.encode(serverContext.getToken()));
               ctx.setStatus(AuthenticatorStatus.AUTH_CHALLENGE);
               if ( logger.isDebug() ) logger.debug("[" + Thread.currentThread().hashCode() + "] NTLM Message 2:\n " + new sun.security.util.HexDumpEncoder().encodeBuffer(serverContext.getToken()));
            }
         } catch ( Exception e ) {
            // Errors from dispose are swallowed so that the original exception's message is the
            // one recorded.
            try {
               serverContext.dispose();
               serverContext = null;
            } catch ( Exception ee ) {
               // do nothing
            }
            // Only the exception message is kept, so an exception without a message leaves a null
            // error text.
            super.setError(e.getMessage());
         }
      } else {
         // The context is released even when NTLM is disallowed, so a refused handshake cannot be
         // continued on a later call.
         try {
            serverContext.dispose();
            serverContext = null;
         } catch ( Exception ee ) {
            // do nothing
         }
         super.setError("NTLM Authentication is not allowed.");
      }
   }

   @Override
   public String getChallengeText() {
      return serverChallenge;
   }

   private void processIdentity( String samName ) throws Exception
   {
      if ( samName == null ) {
         throw new Exception("SAM name of authenticated user may not be null.");
      }

      // The name is split on single backslashes: "jsmith" gives one part and "CORP\jsmith" gives
      // two.
      String[] nameParts = samName.split("\\\\");
      String domainName = null;
      String userName;

      Map domainMapping = null;

      switch (nameParts.length) {
         // A bare name is looked up in the fixed NTLMDomain setting. Any exception from reading or
         // trimming that setting, such as when it is absent, becomes the configuration error
         // below.
         case 1: { // no Windows domain in the name

            userName = samName;
            try {
               domainName = NewConfig.getString("/server/config/security/authentication/NTLMDomain").trim();
            } catch ( Exception e ) {
               Exception ee = new Exception("The user \"" + samName + "\" cannot be " +
                  "authenticated via NTLM until the NTLM external domain is configured.");
               if ( logger.isDebug() ) logger.debug("[" + Thread.currentThread().hashCode() + "] Authentication failure: " + ee.getMessage());
               throw ee;
            }
            break;
         }
         // A qualified name resolves its Windows domain through the same mapping setting that the
         // Kerberos authenticator uses.
         case 2: {
            // map the Windows domain to a configured external domain
            domainMapping = (Map) NewConfig.getValue("/server/config/security/authentication/WindowsDomainMapping");

            if ( domainMapping == null || domainMapping.isEmpty() ) {
               Exception ee = new Exception("The user \"" + samName + "\" cannot be " +
                  "authenticated via NTLM until Domain Mappings have " +
                  "been configured.");
               if ( logger.isDebug() ) logger.debug("[" + Thread.currentThread().hashCode() + "] Authentication failure: " + ee.getMessage());
               throw ee;
            }

            domainName = (String) domainMapping.get(nameParts[0]);
            if ( (domainName == null) || (domainName.trim().length() == 0) ) {
               throw new Exception("No external domain has been configured for the Windows domain " +
                  nameParts[0] + "; this mapping is case-sensitive.");
            }
            userName = nameParts[1];
            break;
         }
         // Names with several backslashes, such as "A\B\C", or made only of backslashes (which
         // split into no parts) are rejected.
         default: {
            Exception e = new Exception("Invalid user name returned from NTLM subsystem: " + samName);
            if ( logger.isDebug() ) logger.debug("[" + Thread.currentThread().hashCode() + "] Authentication failure: " + e.getMessage());
            throw e;
         }
      }

      RepositoryConnection repoConn = ctx.getRepositoryConnection();
      // A missing repository connection is reported as its own error rather than failing on the
      // domain lookup.
      if ( repoConn == null ) {
         throw new Exception("No repository connection in context.");
      }
      Domain domain = repoConn.getDomain(domainName);
      // category 3 is an external domain
      if ( domain == null || domain.getDomainTypeCategory() != 3 ) {
         Exception e = new Exception("The configured domain \"" + domainName + "\" " +
            "for the NTLM user \"" + userName + "\" is either invalid or is not an external domain.");
         if ( logger.isDebug() ) logger.debug("[" + Thread.currentThread().hashCode() + "] Authentication failure: " + e.getMessage());
         throw e;
      }

      if ( logger.isDebug() ) logger.debug("[" + Thread.currentThread().hashCode() + "] Looking up domain information for: " + domainName+"\\"+userName);
      DomainManager dm=DomainManager.Provider.getInstance();
      // The identity is set only after the domain checks pass; the debug lines around the lookup
      // show whether DomainManager returned.
      setIdentity(dm.loadExternalUser(repoConn, domain, userName));
      if ( logger.isDebug() ) logger.debug("[" + Thread.currentThread().hashCode() + "] Found domain information for: " + domainName+"\\"+userName);
   }
}
