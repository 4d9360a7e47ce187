/*
 * Builds an HttpBasicAuthenticator when called with exactly an AuthenticatorContext and a string
 * matching the HTTP Basic label after trimming, ignoring case; any other argument list yields
 * null.
 */
package com.telrator.server.security.authenticator.spi;

import com.telrator.common.services.GeneralServices;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.TokenAuthenticator;
import com.telrator.server.security.authenticator.token.HttpBasicAuthenticator;
import com.telrator.server.security.authenticator.token.TokenScheme;

public class HttpBasicAuthenticatorProvider implements GeneralServices.ServiceProvider<TokenAuthenticator> {

	@Override
	public TokenAuthenticator getInstance(Object... argv) {
		String scheme = TokenScheme.HTTP_BASIC.getLabel();

		if (argv.length == 2 && argv[0] instanceof AuthenticatorContext
				&& ( (argv[1] instanceof String) && (scheme.equalsIgnoreCase( ((String)argv[1]).trim() )) )) {

			// The stored label, not the caller's string, is passed on, so padding or case from the
			// header never reaches the authenticator.
			return new HttpBasicAuthenticator((AuthenticatorContext) argv[0], scheme);
		}

		return null;
	}
}
