/*
 * Builds HTTP port security for a SOA endpoint from the binding intents deployed for its context
 * and path. Token schemes are chosen once per getInstance call, and the returned instance combines
 * them with the intents to decide whether SOAP or token authentication is required. Errors are
 * reported as SOAP faults; arguments other than a single WsCallContext yield null.
 */
package com.telrator.server.security.authenticator.spi.http;

import com.telrator.common.services.GeneralServices;
import com.telrator.server.security.authenticator.token.TokenScheme;
import com.telrator.server.security.http.HttpPortSecurity;
import com.telrator.server.soa.deployment.DeployTlv;
import com.telrator.server.soa.deployment.WsBindingIntents;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * "Service Provider Interface" for access to the security policy w.r.t. to a particular WS context.
 * </pre>
 */
public class SoaHttpPortSecurityProvider implements GeneralServices.ServiceProvider<HttpPortSecurity> {

    @Override
    public HttpPortSecurity getInstance(Object... argv) throws Exception {
        if (argv.length == 1 && argv[0] instanceof WsCallContext) {
            WsCallContext callCtx = (WsCallContext) argv[0];
            final WsBindingIntents intent =
                DeployTlv.getIntentsForUriNotNull(callCtx.getWsContext(), callCtx.getWsPath());

            final List<TokenScheme> tokenAuthSchemes = new ArrayList<TokenScheme>();
            // NTLM and NEGOTIATE are also gated by allowed(), while BASIC depends on the intent
            // alone.
            if (intent.isNtlmAuthentication() && TokenScheme.NTLM.allowed()) { // some schemes may be disabled
                tokenAuthSchemes.add(TokenScheme.NTLM);
            }
            if (intent.isNegotiateAuthentication() && TokenScheme.NEGOTIATE.allowed()) {
                tokenAuthSchemes.add(TokenScheme.NEGOTIATE);
            }
            if (intent.isBasicAuthentication()) {
                tokenAuthSchemes.add(TokenScheme.HTTP_BASIC);
            }

            return new HttpPortSecurity() {
                public boolean allowsSoapAuth() {
                    return intent.isWsseUsernameToken();
                }

                public boolean allowsTokenScheme(String scheme) {
                    for (TokenScheme ts : tokenAuthSchemes) {
                      if (ts.getLabel().equalsIgnoreCase(scheme)) {
                         return true;
                      }
                    }
                    return false;
                }

                public boolean errorsAreSoapFaults() {
                    return true;
                }

                public List<TokenScheme> getTokenSchemes() {
                    return tokenAuthSchemes;
                }

                public boolean requiresMutualTLS() {
                    return false;
                }

                public boolean requiresSoapAuth() {
                    // With require-all set both SOAP and token auth are required; otherwise SOAP
                    // auth is required only when a WSSE username token is allowed and no token
                    // scheme exists. Example: username token on, BASIC intent on, require-all off
                    // gives false here and false in requiresTokenAuth, so either form may be used.
                    return intent.isRequireAll() || (allowsSoapAuth() && tokenAuthSchemes.isEmpty());
                }

                public boolean requiresTLS() {
                    return intent.isTransportLevelSecurity();
                }
                
                // Tied to the same intent as requiresTLS, so TLS is never merely optional on these
                // ports.
                public boolean allowsTLS() {
                   return intent.isTransportLevelSecurity();
                }

                public boolean requiresTokenAuth() {
                    // Mirror of requiresSoapAuth: without require-all, token auth is required only
                    // when schemes exist and SOAP auth is not allowed.
                    return intent.isRequireAll() || (! allowsSoapAuth() && ! tokenAuthSchemes.isEmpty());
                }

                public void removeTokenScheme(String scheme) {
                   for (TokenScheme ts : tokenAuthSchemes) {
                      if (ts.getLabel().equalsIgnoreCase(scheme)) {
                         // Return follows removal at once, so the iterator is not advanced over
                         // the changed list.
                         tokenAuthSchemes.remove(ts);
                         return;
                      }
                   }
                }

                public boolean allowAnonymous() {
                   return true;
                }
                
                public boolean allowWSPolicy() {
                   return false;
                }
            };
        }

        return null;
    }
}
