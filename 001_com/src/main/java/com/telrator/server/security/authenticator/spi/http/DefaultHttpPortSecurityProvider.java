/*
 * Supplies a permissive HttpPortSecurity that needs neither TLS, SOAP nor token authentication and
 * admits anonymous callers. Each getInstance call builds a fresh scheme list from the enabled
 * TokenScheme values and returns a new anonymous instance over it, so removals through
 * removeTokenScheme affect only that instance.
 */
package com.telrator.server.security.authenticator.spi.http;

import com.telrator.common.services.GeneralServices;
import com.telrator.server.security.authenticator.token.TokenScheme;
import com.telrator.server.security.http.HttpPortSecurity;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * "Service Provider Interface" for access to the "default" HttpPortSecurity.
 * </pre>
 */
public class DefaultHttpPortSecurityProvider implements GeneralServices.ServiceProvider<HttpPortSecurity> {

    @Override
    public HttpPortSecurity getInstance(Object... argv) throws Exception {

        // Built per call and captured by the instance below; getTokenSchemes hands out this same
        // list, so changes made through it are seen by the instance.
        final List<TokenScheme> tokenSchemes = new ArrayList<TokenScheme>();
        for (TokenScheme ts : TokenScheme.values()) {
            if (ts.allowed()) { // some schemes may be disabled
                tokenSchemes.add(ts);
            }
        }

        return new HttpPortSecurity() {
            public boolean allowsSoapAuth() {
                return true;
            }

            // Returns true for any label, whether or not it is in tokenSchemes.
            public boolean allowsTokenScheme(String scheme) {
                return true;
            }

            public boolean errorsAreSoapFaults() {
                return false;
            }

            public List<TokenScheme> getTokenSchemes() {
                return tokenSchemes;
            }

            public boolean requiresSoapAuth() {
                return false;
            }

            public boolean requiresTLS() {
                return false;
            }
            
            public boolean allowsTLS() {
                return true;
            }

            public boolean requiresTokenAuth() {
                return false;
            }

            public boolean requiresMutualTLS() {
                return false;
            }

            public void removeTokenScheme(String scheme) {
               for (TokenScheme ts : tokenSchemes) {
                  if (ts.getLabel().equalsIgnoreCase(scheme)) {
                     // Returning right after the removal ends the for-each loop before its
                     // iterator is used again, which would otherwise throw
                     // ConcurrentModificationException.
                     tokenSchemes.remove(ts);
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
}
