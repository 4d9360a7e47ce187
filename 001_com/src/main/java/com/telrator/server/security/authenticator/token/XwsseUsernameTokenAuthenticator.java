/*
 * Authenticates a SOAP client from an X-WSSE header found among the context's auth properties; the
 * token argument is not used. Each matching header is parsed into a credential. A digest
 * credential is checked with user, password, nonce and creation time; any other credential is
 * checked with user, domain and password. Both checks use a CredentialAuthenticator on the same
 * context. The first header whose check completes without an exception ends the call; otherwise
 * the status is set to AUTH_FAILURE.
 */
package com.telrator.server.security.authenticator.token;

import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.AuthenticatorStatus;
import com.telrator.server.security.authenticator.CredentialAuthenticator;
import com.telrator.server.security.authenticator.TokenAuthenticator;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.server.wsapi.util.WsapiCredential;

import java.util.Map;

public class XwsseUsernameTokenAuthenticator extends TokenAuthenticator {

   private static final String XWSSE_HEADER = "X-WSSE";

   // constructor /////////////////////////////////////////////////////////////

   public XwsseUsernameTokenAuthenticator( AuthenticatorContext ctx, String authScheme ) {
      super(ctx, authScheme);
   }

   // methods /////////////////////////////////////////////////////////////////

   @Override
   public void authenticate( String tokenText ) throws Exception {
      for ( Map.Entry<String, ?> entry :ctx.getAuthProperties().entrySet() ) {
         // The header name is matched in any case, and every matching entry gets its own attempt.
         if ( XWSSE_HEADER.equalsIgnoreCase(entry.getKey()) ) {
            WsapiCredential cred=new WsapiCredential();
            // A header that does not parse is skipped without recording an error.
            if ( CisSessionHelper.processXWSSEHeader((String)entry.getValue(), cred) ) {
               try {
                  if ( cred.isWssDigest() ) {
                     new CredentialAuthenticator(ctx).authenticateDigest(cred.getWssUser(), cred.getWssPassword(), cred.getWssNonce(), cred.getWssCreated());
                  } else {
                     new CredentialAuthenticator(ctx).authenticate (cred.getWssUser(), cred.getWssDomain(), cred.getWssPassword());
                  }
                  // No status is set on this path; the result is left to what the
                  // CredentialAuthenticator recorded on the shared context.
                  return;
               } catch (Exception e) {
                  // The message is kept and the loop goes on, so after several failures the last
                  // one is the message left in the context.
                  ctx.setErrorMessage(e.getMessage());
               }
            }
         }
      }
      ctx.setStatus(AuthenticatorStatus.AUTH_FAILURE);
   }

   @Override
   public String getChallengeText() {
      // No challenge text is offered for this scheme.
      return null;
   }
}
