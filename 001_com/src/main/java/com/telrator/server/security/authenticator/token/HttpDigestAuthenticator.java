/*
 * Authenticates a client from an HTTP Digest Authorization header. authenticate splits the header
 * into directive name/value pairs with parseHeaders, rejects integrity-protected qop, and passes
 * the map to CredentialAuthenticator for the digest check. On success it stores the raw header
 * text as the auth token. Failures are recorded through setError instead of being thrown.
 */
package com.telrator.server.security.authenticator.token;

import com.telrator.common.logging.Logger;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.CredentialAuthenticator;
import com.telrator.server.security.authenticator.TokenAuthenticator;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  Authenticates a client using HTTP Digest authentication.
 *
 */
public class HttpDigestAuthenticator
    extends     TokenAuthenticator
{
    private final static Logger logger = Logger.getLogger(HttpDigestAuthenticator.class);

    /**
     * Matches one name=value directive, with an optional trailing comma. Group 3 holds the text of
     * a quoted value and group 4 holds a bare word value. A quoted value must be non-empty to
     * match.
     */
    private static final Pattern TOKENS_PATTERN = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]+)\"|(\\w+))\\s*,?\\s*");

    /**
     * Creates a new authenticator for HTTP Digest.
     */
    public HttpDigestAuthenticator( AuthenticatorContext ctx, String authScheme )
    {
        super( ctx, authScheme );
    }

    /**
     * Authenticates based on the provided authentication token.
     */
    @Override
    public void authenticate( String tokenText )
        throws Exception
    {
        try
        {
            HashMap<String,String> map = parseHeaders(tokenText);
            if (logger.isDebug())
            {
                logger.debug("Authentication Header: " + map.toString());
            }
            String qop = map.get("qop");
            // The check uses a substring test, so a list such as "auth,auth-int" is rejected as
            // well.
            if (qop != null &&
                qop.contains("auth-int"))
            {
                //Tokens containing auth-int are rejected since they require
                //digesting the entity, which is not supported.
                throw new Exception("Authentication with integrity protection is not supported");
            }
            new CredentialAuthenticator( ctx ).authenticateHttpDigest( map );
            ctx.setAuthToken( tokenText );
        }
        catch (Exception e)
        {
            super.setError( e.getMessage() );
        }
    }

    /**
     * This always returns null.  Digest authentication does not provide a
     * text challenge here.
     */
    @Override
    public String getChallengeText()
    {
        return null;
    }

    /* package */static HashMap<String,String> parseHeaders(String tokenText)
    {
        // Uses the quoted text when present and the bare word otherwise, and a repeated key keeps
        // its last value. For example, 'realm="a b", qop=auth, nc=00000001' gives realm → "a b",
        // qop → "auth" and nc → "00000001".
        Matcher match = TOKENS_PATTERN.matcher(tokenText);
        HashMap<String,String> result = new HashMap<String,String>();
        while (match.find())
        {
            int nbGroups = match.groupCount();
            if (nbGroups != 4)
            {
                continue;
            }
            String key = match.group(1);
            String valNoQuotes = match.group(3);
            String valQuotes = match.group(4);
            result.put(key, valNoQuotes == null ? valQuotes : valNoQuotes);
        }
        return result;
    }
}
