/*
 * Authenticates a client from an HTTP Basic token: the token is Base64-decoded and parsed into a
 * credential. A session token in the credential resumes an existing session. Otherwise the user,
 * domain and password are checked, and the raw token is then stored on the context. Failures are
 * recorded through setError instead of being thrown.
 */
package com.telrator.server.security.authenticator.token;

import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.CredentialAuthenticator;
import com.telrator.server.security.authenticator.TokenAuthenticator;
import com.telrator.server.wsapi.util.HttpBasicAuthTokenParser;
import com.telrator.server.wsapi.util.WsapiCredential;

import org.apache.axis2.util.Base64;

/**
 *  Authenticates a client using HTTP Basic authentication.
 *
 */
public class HttpBasicAuthenticator
	extends 	TokenAuthenticator
{
    /**
     * Creates a new authenticator for HTTP Basic.
     */
    public HttpBasicAuthenticator( AuthenticatorContext ctx, String authScheme )
    {
    	super( ctx, authScheme );
    }

    /**
     * Authenticates based on the provided authentication token.
     */
    public void authenticate( String tokenText )
    	throws Exception
    {
    	try 
    	{
	    	WsapiCredential credential = 
	    		HttpBasicAuthTokenParser.parse(new String( Base64.decode( tokenText ) ));

	        if (credential.getDomain() == null)
	        {
	            // A credential with no domain is checked against the "composite" domain.
	            credential.setDomain( "composite" );
	        }

	        String licenseToken = credential.getLicenseToken();
	        if (licenseToken != null)
	        {
	        	ctx.setLicenseToken( licenseToken );
	        }
	    	String sessionToken = credential.getSessionToken();
	        // A session token takes precedence, so the password is not checked and the auth token
	        // is not stored on that path.
	        if (sessionToken != null)
	    	{
	    		super.loadSession( sessionToken );
	    	}
	    	else
	    	{
		        new CredentialAuthenticator( ctx ).authenticate( credential.getUser(),
		        									             credential.getDomain(),
		        									             credential.getPassword() );
		        ctx.setAuthToken( tokenText );
	    	}
    	}
    	catch (Exception e)
    	{
    		// Any failure, whether in decoding, parsing or the credential check, ends up as the
    		// error message here, so the caller has to inspect the authenticator's error state.
    		super.setError( e.getMessage() );
    	}
    }
 
    /**
     * This always returns null.  Basic authentication does not provide a
     * text challenge.
     */
    public String getChallengeText()
    {
    	return null;
    }
}
