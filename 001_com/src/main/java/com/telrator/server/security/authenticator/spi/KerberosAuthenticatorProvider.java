/*
 * Builds the authenticator for the Kerberos token scheme when given exactly an
 * AuthenticatorContext and a string equal to that scheme's label after trimming, ignoring case,
 * and returns null otherwise. The Native configuration flag chooses KerberosAuthenticator; without
 * it a JGSSAuthenticator is built with a fixed Oid.
 */
package com.telrator.server.security.authenticator.spi;

import com.telrator.common.config.NewConfig;
import com.telrator.common.services.GeneralServices;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.TokenAuthenticator;
import com.telrator.server.security.authenticator.token.JGSSAuthenticator;
import com.telrator.server.security.authenticator.token.KerberosAuthenticator;
import com.telrator.server.security.authenticator.token.TokenScheme;

import org.ietf.jgss.Oid;

public class KerberosAuthenticatorProvider implements GeneralServices.ServiceProvider<TokenAuthenticator> {

	@Override
	public TokenAuthenticator getInstance(Object... argv) throws Exception {
		String scheme = TokenScheme.KERBEROS.getLabel();

		if (argv.length == 2 && argv[0] instanceof AuthenticatorContext
				&& ( (argv[1] instanceof String) && (scheme.equalsIgnoreCase( ((String)argv[1]).trim() )) )) {
			if (NewConfig.getBoolean("/server/config/security/authentication/kerberos/Native")) {
				return new KerberosAuthenticator((AuthenticatorContext) argv[0], scheme);
			} else {
				// new Oid throws GSSException on a malformed string, which the throws clause of
				// getInstance lets through to the caller.
				return new JGSSAuthenticator((AuthenticatorContext) argv[0], scheme, new Oid("1.2.840.113554.1.2.2"));
			}
		}

		return null;
	}
}
