/*
 * Builds HTTP port security for a REST call from the HTTP security model stored on the data source
 * its path names. getInstance resolves that data source through the call's repository connection,
 * maps the model's auth schemes to token schemes and returns an instance whose TLS answers read
 * the model's transport-security set on each call. Arguments other than a single WsCallContext
 * yield null.
 */
package com.telrator.server.security.authenticator.spi.http;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.services.GeneralServices;
import com.telrator.common.ws.binding.HTTPAuthScheme;
import com.telrator.common.ws.binding.HTTPSecurityModel;
import com.telrator.common.ws.binding.HTTPTransportSecurity;
import com.telrator.server.repository.Relational;
import com.telrator.server.security.authenticator.token.TokenScheme;
import com.telrator.server.security.http.HttpPortSecurity;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * "Service Provider Interface" for access to the security policy w.r.t. to a particular WS context.
 * </pre>
 */
public class RestHttpPortSecurityProvider implements GeneralServices.ServiceProvider<HttpPortSecurity> {

    @Override
    public HttpPortSecurity getInstance(Object... argv) throws Exception {
        if (argv.length == 1 && argv[0] instanceof WsCallContext) {
            WsCallContext callCtx = (WsCallContext) argv[0];
            
            Relational relational = null;
            try {
               // For a first path part such as "sales.rest", splitting on the literal dot gives
               // "sales"; a part with no dot is used whole.
               String dsName = new Path(callCtx.getWsPath()).getPart(0).split("\\.")[0]; // assume first path part is ds name, strip off '.type'
               Path dsPath = new Path(NamespaceConstants.PATH_DATABASES, dsName);
               relational = (Relational) callCtx.getRepoConn().getResource(dsPath, (short) 8);
            } catch (Exception ex) {
               // Any failure while naming or loading the data source is rethrown unchecked, so no
               // security object is returned.
               throw new CompositeRuntimeException(ex);
            }

            final HTTPSecurityModel securityModel = relational.getHTTPSecurityModel();
            final List<TokenScheme> tokenAuthSchemes = new ArrayList<TokenScheme>();
            // Schemes enter in the fixed order NEGOTIATE, NTLM, DIGEST, BASIC; the list is
            // captured by the instance below and returned by getTokenSchemes.
            if (securityModel.getAuthSchemes().contains(HTTPAuthScheme.NEGOTIATE)) {
               tokenAuthSchemes.add(TokenScheme.NEGOTIATE);
            }
            if (securityModel.getAuthSchemes().contains(HTTPAuthScheme.NTLM)) {
               tokenAuthSchemes.add(TokenScheme.NTLM);
            }
            if (securityModel.getAuthSchemes().contains(HTTPAuthScheme.DIGEST)) {
               tokenAuthSchemes.add(TokenScheme.HTTP_DIGEST);
            }
            if (securityModel.getAuthSchemes().contains(HTTPAuthScheme.BASIC)) {
               tokenAuthSchemes.add(TokenScheme.HTTP_BASIC);
            }

            return new HttpPortSecurity() {
                @Override
                public boolean allowsSoapAuth() {
                   return false;
                }

                @Override
                public boolean allowsTokenScheme(String scheme) {
                    // Case-insensitive match against the labels of the mapped schemes; an empty
                    // list rejects every scheme.
                    for (TokenScheme ts : tokenAuthSchemes) {
                      if (ts.getLabel().equalsIgnoreCase(scheme)) {
                         return true;
                      }
                    }
                    return false;
                }

                @Override
                public boolean errorsAreSoapFaults() {
                   return false;
                }

                @Override
                public List<TokenScheme> getTokenSchemes() {
                    return tokenAuthSchemes;
                }

                @Override
                public boolean requiresMutualTLS() {
                   // Mutual TLS is needed only when the model asks for client certificate
                   // validation, whatever the other transport flags.
                   return securityModel.getTransportSecurity().contains(HTTPTransportSecurity.VALIDATE_CLIENT_CERTIFICATE);
                }

                @Override
                public boolean requiresSoapAuth() {
                   return false;
                }

                @Override
                public boolean requiresTLS() {
                   return securityModel.getTransportSecurity().contains(HTTPTransportSecurity.REQUIRED);
                }
                
                @Override
                public boolean allowsTLS() {
                   // TLS is permitted when it is either required or merely enabled; with neither
                   // flag the port answers false.
                   return securityModel.getTransportSecurity().contains(HTTPTransportSecurity.REQUIRED) || securityModel.getTransportSecurity().contains(HTTPTransportSecurity.ENABLED);
                }

                @Override
                public boolean requiresTokenAuth() {
                   // Token auth becomes mandatory as soon as one scheme is mapped, so a model
                   // listing only BASIC yields true; removing that scheme later makes this false.
                   return !tokenAuthSchemes.isEmpty();
                }

                @Override
                public void removeTokenScheme(String scheme) {
                   for (TokenScheme ts : tokenAuthSchemes) {
                      if (ts.getLabel().equalsIgnoreCase(scheme)) {
                         // The return right after removal stops the loop before its iterator is
                         // used again on the changed list.
                         tokenAuthSchemes.remove(ts);
                         return;
                      }
                   }
                }

                @Override
                public boolean allowAnonymous() {
                  return true;
                }

                @Override
                public boolean allowWSPolicy() {
                   return false;
                } 
            };
        }

        return null;
    }
}
