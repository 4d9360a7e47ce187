/*
 * Builds an XwsseUsernameTokenAuthenticator when called with exactly an AuthenticatorContext and a
 * string matching the username-token label after trimming, ignoring case; every other argument
 * list yields null.
 */
package com.telrator.server.security.authenticator.spi;

import com.telrator.common.services.GeneralServices;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.TokenAuthenticator;
import com.telrator.server.security.authenticator.token.TokenScheme;
import com.telrator.server.security.authenticator.token.XwsseUsernameTokenAuthenticator;

public class XwsseAuthenticatorProvider implements GeneralServices.ServiceProvider<TokenAuthenticator> {

	@Override
	public TokenAuthenticator getInstance(Object... argv) {
		String scheme = TokenScheme.USERNAME_TOKEN.getLabel();

		if (argv.length == 2 && argv[0] instanceof AuthenticatorContext
				&& ( (argv[1] instanceof String) && (scheme.equalsIgnoreCase( ((String)argv[1]).trim() )) )) {

			// The stored label, not the caller's string, is passed on, so padding or case from the
			// header never reaches the authenticator.
			return new XwsseUsernameTokenAuthenticator((AuthenticatorContext) argv[0], scheme);
		}

		return null;
	}

}
