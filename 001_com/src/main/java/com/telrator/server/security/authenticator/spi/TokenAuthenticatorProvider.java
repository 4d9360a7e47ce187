/*
 * Routes TokenAuthenticator creation to a sub-provider chosen by scheme label, holding one
 * provider per label in a map filled by chained registerProvider calls.
 */
package com.telrator.server.security.authenticator.spi;

import com.telrator.common.services.GeneralServices;
import com.telrator.server.security.authenticator.TokenAuthenticator;
import com.telrator.server.security.authenticator.token.TokenScheme;

import java.util.HashMap;
import java.util.Map;

public class TokenAuthenticatorProvider implements GeneralServices.ServiceProvider<TokenAuthenticator> {
	private Map<String, GeneralServices.ServiceProvider> providersByScheme = new HashMap<String, GeneralServices.ServiceProvider>();

    public TokenAuthenticatorProvider registerProvider(TokenScheme scheme, GeneralServices.ServiceProvider provider) {
    	return registerProvider( scheme.getLabel(), provider );
    }

    @SuppressWarnings("unchecked")
	public TokenAuthenticatorProvider registerProvider(String label, GeneralServices.ServiceProvider provider) {
    	// put replaces any provider already held for the label, so the last registration for a
    	// label wins.
    	providersByScheme.put( label, provider );
    	return this;
    }

    @Override
	public TokenAuthenticator getInstance(Object... argv) throws Exception {
    	TokenAuthenticator auth = null;
    	if (argv.length == 2 && argv[1] instanceof String) {
    		// The lookup is exact and case-sensitive with no trimming, unlike the sub-providers'
    		// own checks, so a scheme string with extra spaces or a different case than the label
    		// finds no provider and null is returned.
    		@SuppressWarnings("rawtypes") GeneralServices.ServiceProvider provider = providersByScheme.get( (String)argv[1] );
    		// The whole argv goes on, so the sub-provider receives the context as well and repeats
    		// the label check.
    		if (provider != null) auth = (TokenAuthenticator) provider.getInstance(argv);
    	}
    	return auth;
	}

}
