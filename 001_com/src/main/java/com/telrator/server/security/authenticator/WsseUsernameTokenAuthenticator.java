/*
 * Checks WS-Security header credentials from a parsed SOAP document and records the outcome only
 * in the shared AuthenticatorContext. A session token in the header reloads that session;
 * otherwise the user, password and digest fields go to CredentialAuthenticator. When authRequired
 * is false, missing or failing credentials set no failure status, and the decision is left to the
 * caller.
 */
package com.telrator.server.security.authenticator;

import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.server.soa.runtime.core.ParsedSOAPDocument;
import com.telrator.server.wsapi.util.WsapiCredential;

/**
 * Authenticates using the token validation implementation of CredentialAuthenticator.
 */
public class WsseUsernameTokenAuthenticator extends CisAuthenticator {

	public WsseUsernameTokenAuthenticator(AuthenticatorContext ctx) {
		super(ctx);
	}

	public void authenticate(ParsedSOAPDocument soapDoc, boolean authRequired) {
		WsapiCredential cred = new WsapiCredential();
		
		// With authRequired false this block runs even when getHeaderCredentials returns false,
		// using whatever the credential object then holds.
		if ( CisSessionHelper.getHeaderCredentials(soapDoc, ctx.getAuthProperties(), null, cred) 
				|| 
				! authRequired
			) {
            String licenseToken = cred.getLicenseToken();
            if (licenseToken != null) ctx.setLicenseToken(licenseToken);
            
    		String sessionToken = cred.getSessionToken();
    		if (sessionToken != null) {
    			loadSession(sessionToken);

    		} else {
        		try {
               		if (cred.isWssDigest()) {
               			new CredentialAuthenticator(ctx).authenticateDigest(cred.getWssUser(), cred.getWssPassword(), cred.getWssNonce(), cred.getWssCreated());
               		} else {
               			new CredentialAuthenticator(ctx).authenticate(cred.getWssUser(), cred.getWssDomain(), cred.getWssPassword());
               		}
        		} catch (Exception exc) {	//It's ok if this fails to authenticate the user
        			// Only a required check turns an exception into AUTH_FAILURE and an error
        			// message; otherwise the status stays as CredentialAuthenticator left it.
        			if (authRequired) {
        				ctx.setStatus(AuthenticatorStatus.AUTH_FAILURE);
        				ctx.setErrorMessage(exc.getMessage());
        			} //else defer
        		}
    		}

    	} else if (authRequired) {
			ctx.setStatus(AuthenticatorStatus.AUTH_FAILURE);
		}
	}
}
