/*
 * Works out the HTTP security rules for a wsapi web service call from the port stored in the
 * repository and from markers in the request path or query. The provider hands the call's path,
 * repository connection and query to WsapiHttpPortSecurity, whose constructor does all the work
 * once. It first strips a suffix or decodes an embedded address, which sets the password, fault
 * and WSDL flags. It then loads the port's auth flags, lets a WSDL request override them from the
 * web service's own attribute, and otherwise falls back to an implicit default. The accessor
 * methods then answer from those fields, and most of them return fixed defaults while the
 * configuration is implicit.
 */
package com.telrator.server.security.authenticator.spi.http;

import com.telrator.common.repository.Path;
import com.telrator.common.services.GeneralServices;
import com.telrator.data.coder.Base64Coder;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.WsPort;
import com.telrator.server.security.authenticator.token.TokenScheme;
import com.telrator.server.security.http.HttpPortSecurity;
import com.telrator.server.security.http.HttpSecurityException;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.server.wsapi.WsapiConstants;
import com.telrator.server.wsapi.handlers.TargetResource;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 *  wsapi http port security provider.
 */
public class WsapiHttpPortSecurityProvider
    implements GeneralServices.ServiceProvider<HttpPortSecurity>
{
    /**
     * Returns null unless there is exactly one argument and it is a WsCallContext. Exceptions from
     * the constructor, such as a bad Base64 address or a non-numeric authMethods attribute,
     * propagate to the caller.
     */
    @Override
    public HttpPortSecurity getInstance(Object... argv)
        throws Exception
    {
        if (argv.length == 1 &&
            (argv[0] instanceof WsCallContext))
        {
            WsCallContext callCtx = (WsCallContext) argv[0];
            return new WsapiHttpPortSecurity( callCtx.getWsPath(),
                                              callCtx.getRepoConn(),
                                              callCtx.getWsQuery() );
        }
        return null;
    }

    private static final class WsapiHttpPortSecurity
        implements HttpPortSecurity
    {
        /**
         * Stays true until a port or WSDL resource supplies explicit settings. While it is true,
         * allowsSoapAuth, requiresSoapAuth, requiresTLS and requiresMutualTLS return false,
         * requiresTokenAuth returns true, and allowAnonymous returns false.
         */
        private boolean         implicitConfig = true;
        private List<TokenScheme>  tokenAuthMethods = new ArrayList<TokenScheme>();
        /**
         * Raw port flag word: setAuthSchemes reads bits 1, 2, 0x20 and 0x40 to pick token schemes,
         * and allowsSoapAuth reads bit 8.
         */
        private int             authMethods;
        private boolean         errsAreFaults;
        private int             transportSecurity;
        private boolean         requireAllAuthMethods;
        private boolean         passwordRequired;
        private boolean         accessingWsdl;

        public WsapiHttpPortSecurity( String             wsPath,
                                      RepositoryConnection repoConn,
                                      String             query )
            throws Exception
        {
            HttpSecurityException hse = new HttpSecurityException();
            // This must run before the port lookup and setAuthSchemes, because it sets
            // passwordRequired, errsAreFaults and accessingWsdl, which those steps read. It also
            // yields the path without its suffix, which is what the repository lookup expects.
            wsPath = adjustPathContents( wsPath, query );
            TargetResource tr = CisSessionHelper.getTargetResource( hse, WsapiConstants.RT_WS, wsPath, repoConn );
            if (tr != null &&
                (tr.isValidOperation() || tr.isValidPort()) )
            {
                WsPort port = tr.getPort();
                if (port != null)
                {
                    implicitConfig = false;
                    setAuthSchemes( port.getAuthMethods() );
                    transportSecurity = port.getTransportSecurity();
                    requireAllAuthMethods = port.getRequireAllAuthMethods();
                }
            }
            // A WSDL request replaces any port-derived schemes with the web service resource's own
            // settings. It also turns off require-all and TLS requirements. When accessingWsdl is
            // set but the resource is not found, the implicit default below is skipped, even if no
            // port was found either.
            if (accessingWsdl)
            {
            	Resource ws = repoConn.getResource( new Path(WsapiConstants.WEBSERVICES_PATH, new Path(wsPath)),
                		  							(short) 8 );
            	if (ws != null)
            	{
	            	Object authFlagAttr = ws.getAttribute( "authMethods" );
            		implicitConfig = false;
            		tokenAuthMethods.clear();
            		// A missing or non-string attribute falls back to HTTP Basic alone. A string
            		// is parsed as the same flag word that ports use, so a non-numeric value
            		// throws NumberFormatException out of the constructor.
            		if (authFlagAttr == null || !(authFlagAttr instanceof String))
            		{
                        tokenAuthMethods.add( TokenScheme.HTTP_BASIC );
            		}
            		else
            		{
                		setAuthSchemes( Integer.parseInt( (String)authFlagAttr ) );
            		}
            		requireAllAuthMethods = false;
            		transportSecurity     = 0;
            	}
            }
            else if (implicitConfig)
            {
                // Implicit default: every allowed TokenScheme, in enum order. For .cgi and .html
                // paths only the schemes that provide a password are kept.
                for (TokenScheme ts : TokenScheme.values())
                {
                    if (ts.allowed() &&
                        (!passwordRequired || ts.providesPassword()))
                    {
                        tokenAuthMethods.add( ts );
                    }
                }
            }
        }

        /**
         * Appends to tokenAuthMethods without clearing it first, so callers clear it when they
         * need a fresh list. For example, flags 0x23 give NTLM (if NTLM is allowed and no password
         * is required), then HTTP_BASIC, then HTTP_DIGEST. NTLM and NEGOTIATE are dropped whenever
         * passwordRequired is set.
         */
        private void setAuthSchemes( int flags )
        {
            authMethods = flags;
            if (!passwordRequired &&
                TokenScheme.NTLM.allowed() &&
                (authMethods & 0x20) != 0)
            {
                tokenAuthMethods.add( TokenScheme.NTLM );
            }
            if (!passwordRequired &&
                TokenScheme.NEGOTIATE.allowed() &&
                (authMethods & 0x40) != 0)
            {
                tokenAuthMethods.add( TokenScheme.NEGOTIATE );
            }
            if ((authMethods & 1) != 0)
            {
                tokenAuthMethods.add( TokenScheme.HTTP_BASIC );
            }
            if ((authMethods & 2) != 0)
            {
                tokenAuthMethods.add( TokenScheme.HTTP_DIGEST );
            }
        }
        
        /**
         * Suffixes are checked in a fixed order and only the first match applies. For example,
         * "svc/port.cgi" becomes "svc/port" with passwordRequired set, "svc/port.ws" becomes
         * "svc/port" with errsAreFaults set, and "svc/port.wsdl" becomes "svc/port" with
         * accessingWsdl set. A query of "wsdl" (trimmed, any case) also marks a WSDL request but
         * leaves the path as it is.
         */
        private String adjustPathContents( String   wsPath, 
                                           String   query ) 
        throws Exception
        {
            if (wsPath.endsWith(".cgi"))
            {
                passwordRequired = true;
                return wsPath.substring( 0, wsPath.length() - 4 );
            }
            else if (wsPath.endsWith(".html"))
            {
                passwordRequired = true;
                return wsPath.substring( 0, wsPath.length() - 5 );
            }
            else if (wsPath.endsWith(".ws"))
            {
                errsAreFaults = true;
                return wsPath.substring( 0, wsPath.length() - 3 );
            }
            else if (wsPath.endsWith(".wsdl"))
            {
                accessingWsdl = true;
                return wsPath.substring( 0, wsPath.length() - 5 );
            }
            else if (query != null && "wsdl".equalsIgnoreCase( query.trim() ))
            {
                accessingWsdl = true;
                return wsPath;
            }
            else if (wsPath.indexOf("CISLOCALADDRESS") > -1)
            {
            	// The remainder after the marker is a Base64-encoded URI
            	String path = wsPath.substring( wsPath.indexOf("CISLOCALADDRESS") +
            									"CISLOCALADDRESS".length() );
            	// Only the path component of the decoded URI is kept, so its scheme, host, port
            	// and query are discarded. The bytes become a String in the platform's default
            	// charset, and a malformed URI throws URISyntaxException.
            	return new URI(new String( Base64Coder.decode(path) )).getPath();
            }
            return wsPath;
        }
        
	    @Override
	    public boolean allowsSoapAuth()
	    {
	        // Explicit configuration allows SOAP auth only when bit 8 of the port flags is set.
	        // For example, flags 9 allow both SOAP auth and HTTP Basic.
	        return implicitConfig ? 
	        		false : (authMethods & 8) != 0;
	    }

	    @Override
		public boolean allowsTokenScheme( String scheme )
		{
	        for (TokenScheme ts : tokenAuthMethods)
	        {
	            if (ts.getLabel().equalsIgnoreCase( scheme ))
	            {
	                return true;
	            }
	        }
	        return false;
		}

	    @Override
	    public boolean errorsAreSoapFaults()
	    {
	        return errsAreFaults;
	    }
	     
	    @Override
	    public List<TokenScheme> getTokenSchemes()
	    {
	        return tokenAuthMethods;
	    }
	    
	    @Override
	    public boolean requiresSoapAuth()
	    {
	        // With explicit settings, SOAP auth is required when all methods are required, or when
	        // SOAP is the only option. Flags 8 give SOAP allowed with no token schemes, so the
	        // result is true. Flags 9 give false unless requireAllAuthMethods is set.
	        return implicitConfig ? 
	        			false : requireAllAuthMethods ||
	                            (allowsSoapAuth() && tokenAuthMethods.isEmpty());
	    }

	    @Override
	    public boolean requiresTLS()
	    {
	        return implicitConfig ? false : transportSecurity != 0;
	    }

	    @Override
		public boolean allowsTLS()
		{
	        //If a port only allows non-TLS transport security, allowsTLS() does not have to restrict usage of TLS,
	        //since the service provider is a different subsystem.
	        return true;
		}

	    @Override
	    public boolean requiresTokenAuth()
	    {
	        // The mirror of requiresSoapAuth: flags 1 (Basic only) require token auth, while flags
	        // 9 leave either method acceptable. An implicit configuration always demands a token.
	        return implicitConfig ? 
	        			true : requireAllAuthMethods ||
	                           (!allowsSoapAuth() && !tokenAuthMethods.isEmpty());
	    }

	    @Override
	    public boolean requiresMutualTLS()
	    {
	        // Mutual TLS is required only when the port's transport security value is exactly 2.
	        // Any other non-zero value still makes requiresTLS true.
	        return implicitConfig ? 
	        			false : transportSecurity == 2;
	    }

	    @Override
	    public void removeTokenScheme( String scheme )
	    {
	        for (TokenScheme ts : tokenAuthMethods)
            {
                if (ts.getLabel().equalsIgnoreCase( scheme ))
                {
                    tokenAuthMethods.remove( ts );
                    break;
                }
            }
	    }

	    @Override
	    public boolean allowAnonymous()
	    {
	        // Anonymous access is allowed only once explicit port or WSDL settings have been
	        // found.
	        return !implicitConfig;
	    }
	    
	    @Override
	    public boolean allowWSPolicy()
	    {
	        return false;
	    }
    }
}
