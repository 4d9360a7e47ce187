/*
 * Builds the HTTP port security rules for a REST web service call from the security model of its
 * deployed JSON or XML port binding. getInstance finds the endpoint by walking ever-longer
 * prefixes of the call path under the call's context, takes the binding that matches that context,
 * and turns the binding's configured HTTP auth schemes into a list of token schemes. The returned
 * anonymous HttpPortSecurity reads TLS demands straight from the shared security model. It also
 * reads and changes that one scheme list, so a removal made through removeTokenScheme shows up in
 * getTokenSchemes, allowsTokenScheme and requiresTokenAuth afterwards.
 */
package com.telrator.server.security.authenticator.spi.http;

import com.telrator.common.repository.Path;
import com.telrator.common.services.GeneralServices;
import com.telrator.common.ws.binding.HTTPAuthScheme;
import com.telrator.common.ws.binding.HTTPSecurityModel;
import com.telrator.common.ws.binding.HTTPTransportSecurity;
import com.telrator.common.ws.binding.WSBindingModel;
import com.telrator.common.ws.binding.WSBindingStyle;
import com.telrator.common.ws.binding.rest.RestfulPortBinding;
import com.telrator.server.security.authenticator.token.TokenScheme;
import com.telrator.server.security.http.HttpPortSecurity;
import com.telrator.server.ws.WSDeploymentManager;
import com.telrator.server.ws.boot.CompositeEndpointImpl;

import java.util.ArrayList;
import java.util.List;

/**
 *  Rest web service http port security provider.
 */
public class WsRestHttpPortSecurityProvider
    implements GeneralServices.ServiceProvider<HttpPortSecurity>
{
    /**
     * Returns null unless it gets exactly one argument and that argument is a WsCallContext. It
     * throws when no endpoint matches the path or when the context is neither "/json" nor "/xml".
     */
    @Override
    public HttpPortSecurity getInstance(Object... argv)
        throws Exception
    {
        if (argv.length == 1 &&
            (argv[0] instanceof WsCallContext))
        {
            WsCallContext callCtx = (WsCallContext) argv[0];
            String wsPath = callCtx.getWsPath();
            final Path path = new Path(wsPath);
            final WSDeploymentManager manager = WSDeploymentManager.Provider.getInstance();
            CompositeEndpointImpl endpoint = null;
            String contextPath = callCtx.getWsContext();
            // Tries prefixes from shortest to longest and stops at the first registered endpoint.
            // With context "/json" and a path whose parts are a, b and c, it looks up "/json/a",
            // then "/json/a/b", then "/json/a/b/c". A shorter registered prefix therefore wins
            // over a longer one.
            for (int i = 0; i < path.getNumParts(); i++)
            {
                contextPath = contextPath + "/" + path.getPart(i);
                endpoint = (CompositeEndpointImpl) manager.getEndpoint(contextPath);
                if (endpoint != null)
                {
                    break;
                }
            }
            if (endpoint==null)
            {
                throw new Exception("No matched endpoint for the uri : " + callCtx.getWsContext()+callCtx.getWsPath());
            }
            WSBindingModel model = endpoint.getModel();
            RestfulPortBinding binding = null;
            // The exact context string picks the binding style: "/json" gives REST_JSON and "/xml"
            // gives REST_XML, and the match is case-sensitive.
            if ("/json".equals(callCtx.getWsContext()))
                binding = (RestfulPortBinding)model.getPortBinding(WSBindingStyle.REST_JSON);
            else if ("/xml".equals(callCtx.getWsContext()))
                binding = (RestfulPortBinding)model.getPortBinding(WSBindingStyle.REST_XML);
            else
                throw new Exception("Not supported context : " + callCtx.getWsContext());
            final HTTPSecurityModel securityModel = binding.getHttpSecurityModel();
            // Schemes are appended in a fixed order (NEGOTIATE, NTLM, DIGEST, BASIC), whatever
            // order the model stores them in. getTokenSchemes hands back this order unchanged.
            final List<TokenScheme> tokenAuthSchemes = new ArrayList<TokenScheme>();
            if (securityModel.getAuthSchemes().contains(HTTPAuthScheme.NEGOTIATE))
            {
                tokenAuthSchemes.add(TokenScheme.NEGOTIATE);
            }
            if (securityModel.getAuthSchemes().contains(HTTPAuthScheme.NTLM))
            {
                tokenAuthSchemes.add(TokenScheme.NTLM);
            }
            if (securityModel.getAuthSchemes().contains(HTTPAuthScheme.DIGEST))
            {
                tokenAuthSchemes.add(TokenScheme.HTTP_DIGEST);
            }
            if (securityModel.getAuthSchemes().contains(HTTPAuthScheme.BASIC))
            {
                tokenAuthSchemes.add(TokenScheme.HTTP_BASIC);
            }
            // The anonymous object keeps tokenAuthSchemes and securityModel from this call, so
            // each getInstance call yields an independent scheme list.
            return new HttpPortSecurity() {

                @Override
                public boolean allowsSoapAuth()
                {
                    return false;
                }

                @Override
                public boolean allowsTokenScheme( String scheme )
                {
                    for (TokenScheme ts : tokenAuthSchemes)
                    {
                        if (ts.getLabel().equalsIgnoreCase( scheme ))
                        {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean allowWSPolicy()
                {
                    return false;
                }

                @Override
                public boolean errorsAreSoapFaults()
                {
                    return false;
                }

                @Override
                public List<TokenScheme> getTokenSchemes()
                {
                    // Returns the live list rather than a copy, so callers that change it also
                    // change what allowsTokenScheme and requiresTokenAuth report.
                    return tokenAuthSchemes;
                }

                @Override
                public boolean requiresMutualTLS()
                {
                    return securityModel.getTransportSecurity().contains(HTTPTransportSecurity.VALIDATE_CLIENT_CERTIFICATE);
                }

                @Override
                public boolean requiresSoapAuth()
                {
                    return false;
                }

                @Override
                public boolean requiresTLS()
                {
                    return securityModel.getTransportSecurity().contains(HTTPTransportSecurity.REQUIRED);
                }

                @Override
                public boolean allowsTLS()
                {
                    // TLS is allowed when the model says it is either REQUIRED or ENABLED;
                    // requiresTLS looks only for REQUIRED.
                    return securityModel.getTransportSecurity().contains(HTTPTransportSecurity.REQUIRED) ||
                        securityModel.getTransportSecurity().contains(HTTPTransportSecurity.ENABLED);
                }

                @Override
                public boolean requiresTokenAuth()
                {
                    // Any configured scheme makes token authentication mandatory, and an empty
                    // model means none is needed. allowAnonymous below returns true regardless.
                    return !tokenAuthSchemes.isEmpty();
                }

                @Override
                public void removeTokenScheme( String scheme )
                {
                   // Matching is on the scheme label, ignoring case, and only the first match is
                   // removed. The break exits the loop right after the removal, before the
                   // iterator advances again.
                   for (TokenScheme ts : tokenAuthSchemes)
                    {
                        if (ts.getLabel().equalsIgnoreCase( scheme ))
                        {
                            tokenAuthSchemes.remove( ts );
                            break;
                        }
                    }
                }


                @Override
                public boolean allowAnonymous()
                {
                    return true;
                }

            };
        }
        return null;
    }
}
