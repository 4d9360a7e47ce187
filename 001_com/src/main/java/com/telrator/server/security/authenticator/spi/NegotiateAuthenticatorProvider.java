/*
 * Builds the authenticator for the Negotiate token scheme when given exactly an
 * AuthenticatorContext and a string equal to that label after trimming, ignoring case, and returns
 * null otherwise. It reads the same Native flag as the Kerberos provider, so both schemes switch
 * implementation together.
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

public class NegotiateAuthenticatorProvider implements GeneralServices.ServiceProvider<TokenAuthenticator> {

	@Override
	public TokenAuthenticator getInstance(Object... argv) throws Exception {
		String scheme = TokenScheme.NEGOTIATE.getLabel();

		if (argv.length == 2 && argv[0] instanceof AuthenticatorContext
				&& ( (argv[1] instanceof String) && (scheme.equalsIgnoreCase( ((String)argv[1]).trim() )) )) {

			if (NewConfig.getBoolean("/server/config/security/authentication/kerberos/Native")) {
				return new KerberosAuthenticator((AuthenticatorContext) argv[0], scheme);
			} else {
				// A different fixed Oid from the Kerberos provider's is what separates this
				// JGSSAuthenticator from that one; new Oid may throw GSSException.
				return new JGSSAuthenticator((AuthenticatorContext) argv[0], scheme, new Oid("1.3.6.1.5.5.2"));
			}
		}

		return null;
	}
}
