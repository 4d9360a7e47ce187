/*
 * Abstract base for token-based authentication schemes. getInstance obtains an implementation from
 * GeneralServices, passing the context and scheme name, and subclasses verify a token in
 * authenticate and supply challenge text.
 */
package com.telrator.server.security.authenticator;

import com.telrator.common.services.GeneralServices;

public abstract class TokenAuthenticator extends CisAuthenticator {
    protected String authScheme;

    public static TokenAuthenticator getInstance(AuthenticatorContext ctx, String authScheme)
           throws Exception {
        return (TokenAuthenticator) GeneralServices.getServiceNullable(TokenAuthenticator.class,
                                                                       new Object[] { ctx, authScheme });
    }

    protected TokenAuthenticator(AuthenticatorContext ctx, String authScheme) {
        super(ctx);
        this.authScheme = authScheme;
    }

    public String getAuthorizationScheme() {
        return authScheme;
    }

    public abstract void authenticate(String token) throws Exception;
    public abstract String getChallengeText() throws Exception;
}
