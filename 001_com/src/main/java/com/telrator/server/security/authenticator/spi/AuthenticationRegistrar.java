/*
 * Registers the authentication services with GeneralServices: the WsAuthenticator provider, a
 * TokenAuthenticatorProvider that maps each TokenScheme label to its own provider, an
 * HttpPortSecurity provider keyed by request context path plus a default one, and the NTLM2 and
 * Negotiate scheme classes set on SecurityUtils. WsAuthenticator.getInstance resolves through
 * GeneralServices.getService, so registerServices must have run before the first request is
 * authenticated.
 */
package com.telrator.server.security.authenticator.spi;

import com.telrator.common.net.SecurityUtils;
import com.telrator.common.security.authentication.kerberos.NegotiateScheme;
import com.telrator.common.services.GeneralServices;
import com.telrator.server.security.authenticator.TokenAuthenticator;
import com.telrator.server.security.authenticator.WsAuthenticator;
import com.telrator.server.security.authenticator.spi.http.ContextHttpPortSecurityProvider;
import com.telrator.server.security.authenticator.spi.http.DefaultHttpPortSecurityProvider;
import com.telrator.server.security.authenticator.spi.http.RestHttpPortSecurityProvider;
import com.telrator.server.security.authenticator.spi.http.SoaHttpPortSecurityProvider;
import com.telrator.server.security.authenticator.spi.http.WSPolicyHttpPortSecurityProvider;
import com.telrator.server.security.authenticator.spi.http.WsAuthenticatorProvider;
import com.telrator.server.security.authenticator.spi.http.WsRestHttpPortSecurityProvider;
import com.telrator.server.security.authenticator.spi.http.WsapiHttpPortSecurityProvider;
import com.telrator.server.security.authenticator.token.TokenScheme;
import com.telrator.server.security.http.HttpPortSecurity;
import com.telrator.server.security.http.NTLM2Scheme;

public class AuthenticationRegistrar {

	/**
	 * Each TokenScheme gets one provider, and every shown provider checks the scheme label again
	 * itself, so a label mapped to the wrong provider yields null rather than a mismatched
	 * authenticator.
	 */
	public static void registerServices() {
		// WsAuthenticator.getInstance hands this provider the repository connection, context path,
		// path and query as its arguments.
		GeneralServices.register(	WsAuthenticator.class,
									new WsAuthenticatorProvider() );
		
		//TokenAuthenticatorProvider simply delegates to the TokenAuthenticator
		//  provider for the scheme type requested.
		GeneralServices.register(	TokenAuthenticator.class,
									new TokenAuthenticatorProvider()
											.registerProvider( TokenScheme.HTTP_BASIC, 		new HttpBasicAuthenticatorProvider() )
											.registerProvider( TokenScheme.HTTP_DIGEST, 	new HttpDigestAuthenticatorProvider() )
											.registerProvider( TokenScheme.NTLM,			new NTLMAuthenticatorProvider() )
											.registerProvider( TokenScheme.USERNAME_TOKEN, 	new XwsseAuthenticatorProvider() )
											.registerProvider( TokenScheme.KERBEROS, 		new KerberosAuthenticatorProvider() )
											.registerProvider( TokenScheme.NEGOTIATE, 		new NegotiateAuthenticatorProvider() ) );

		// Each path key gets its own provider instance; /soap11 and /soap12 share one provider
		// class, as do /json with /xml and /odata with /rest.
		GeneralServices.register(	HttpPortSecurity.class,
									new ContextHttpPortSecurityProvider()
                                              .registerProvider("/sca",      new SoaHttpPortSecurityProvider())
                                              .registerProvider("/services", new WsapiHttpPortSecurityProvider())
                                              .registerProvider("/soap11",   new WSPolicyHttpPortSecurityProvider())
                                              .registerProvider("/soap12",   new WSPolicyHttpPortSecurityProvider())
                                              .registerProvider("/json",     new WsRestHttpPortSecurityProvider())
                                              .registerProvider("/xml",      new WsRestHttpPortSecurityProvider())
                                              .registerProvider("/odata",    new RestHttpPortSecurityProvider())
                                              .registerProvider("/rest",     new RestHttpPortSecurityProvider())
									);

		// A second provider for the same service type, registered after the context-path one.
		GeneralServices.register(	HttpPortSecurity.class,
									new DefaultHttpPortSecurityProvider() );
		
		SecurityUtils.setNtlm2SchemeClass(NTLM2Scheme.class);
		SecurityUtils.setNegotiateSchemeClass(NegotiateScheme.class);
	}
}
