package com.telrator.server.security.authenticator;

import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.services.GeneralServices;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.authenticator.token.TokenScheme;
import com.telrator.server.security.http.HttpPortSecurity;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.server.soa.runtime.core.ParsedSOAPDocument;
import com.telrator.server.soa.runtime.core.SOAPParserHelper;
import com.telrator.server.wsapi.WsapiConstants;
import com.telrator.server.wsapi.WsapiServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Authenticates web-service requests by processing the various authentication methods
 * and performing session tracking.  This class is stateful so that authentication can
 * be resumed across request stages.
 */
public class WsAuthenticator extends CisAuthenticator {
	private static final Logger logger = Logger.getLogger(WsAuthenticator.class);
	
    /**
     * The instance comes from the provider registered for this class in GeneralServices
     * (AuthenticationRegistrar registers WsAuthenticatorProvider), so registerServices must have
     * run first.
     */
    public static WsAuthenticator getInstance(RepositoryConnection repoConn, String contextPath, String path, String query) throws Exception {
        return (WsAuthenticator) GeneralServices.getService(WsAuthenticator.class, new Object[]{repoConn, contextPath, path, query});
    }
	
    //Enumerate the authentication stages
	private enum Stage { INITIAL, TOKEN_AUTH, SOAP_AUTH };

	//The port security object provides all information about authentication and authorization decisions that need to be made.
	private HttpPortSecurity portSecurity;
	//The caller may pass a Runnable in order to be notified at the end of authentication.
	private Runnable makeFinal;
	//Counts the calls to authenticate().
	private int attemptCount;
	//This tracks the progress of authentication.
	private Stage authStage;
	//Once we've determined a token authentication scheme to be used we save its implementation for that scheme here
	//  so that we can dispatch multiple continuations to the same place.
	private TokenAuthenticator tokenAuthenticator;
	//When a token authentication scheme throws an authentication challenge, the prepared string is saved here.
	private String challengeText;
	//Is this failure to be reported via a SOAP fault?
	private boolean soapFault;
	//If the request is SOAP, we will store the parsed document here.
	private ParsedSOAPDocument soapDoc;

	
    /**
     * makeFinal must not be null, because the session, error, failure and cleanUp paths all call
     * run() on it with no check.
     */
    public WsAuthenticator(AuthenticatorContext ctx, HttpPortSecurity portSecurity, Runnable makeFinal) {
        super(ctx);
        this.portSecurity = portSecurity;
        this.makeFinal = makeFinal;
        this.authStage = Stage.INITIAL;
        this.attemptCount = 0;
    }


    //-----------------------------------------------------------------------------------
    //  Basic external API
    //-----------------------------------------------------------------------------------

    /**
     * Returns true if this authenticator has been used before.
     */
    public boolean repeatedAttempts() {
    	// attemptCount goes up at the start of every authenticate() call, so it is 1 after the
    	// first call and this becomes true from the second call on.
    	return (attemptCount > 1);
    }


    /**
     * True once doAuthInitial has passed the TLS and session checks, so a later call resumes past
     * them instead of repeating them.
     */
    public boolean isResumption() {
        return (authStage != Stage.INITIAL);
    }


    /**
     * Authenticates the specified web-service request, resuming at the current stage.
     *
     * @param request The current request to validate.
     */
    public void authenticate(WsapiServletRequest request) {
        //Ensure repeat calls will always reuse this authenticator, just in case.
    	ctx.setAllowRetry(false);
    	// Counted before the stage dispatch, so calls that stop early are counted too.
    	attemptCount++;
    	
        try {
        	// The cases fall through on purpose. A stage that returns false continues into the
        	// next stage within this same call. A stage that returns true ends this call (error,
        	// challenge or session), and authStage tells the next call where to resume.
        	switch (authStage) {
        	case INITIAL:
        		if ( doAuthInitial(request) ) return;
        	case TOKEN_AUTH:
        		if ( doAuthToken(request) ) return;
        	case SOAP_AUTH:
        		break;
        	default:
            	return;
        	}

        	//If soap-based auth is completed, check results.
        	if ( ! doAuthSoap(request) ) {
                // Reached only after every stage has run; the status left in ctx by the token or
                // SOAP step decides the outcome.
                AuthenticatorStatus authStatus = ctx.getStatus();

                if (authStatus == AuthenticatorStatus.AUTH_IDENTITY) {
                    makeSession();
                } else if (authStatus == null && !portSecurity.requiresTokenAuth() && !portSecurity.requiresSoapAuth()) {
                	if (portSecurity.allowWSPolicy()) {
                		//If this class doesn't finish this up, allow the WS provider to send
                		//  the authentication failure, if currently supported, otherwise it's
                		//  treated as an error.
                        ctx.setStatus(AuthenticatorStatus.AUTH_DEFERRED);
                        ctx.setAllowAnonymous(portSecurity.allowAnonymous());
                        AuthenticatorContext.setDeferredContext(ctx);
                	} else if ( ! portSecurity.getTokenSchemes().isEmpty() ) {
            			// Token schemes exist but none was offered, so the client is asked to pick
            			// one.
            			ctx.setStatus(AuthenticatorStatus.AUTH_CHALLENGE);
                	} else {
                        // Last resort: AnonymousAuthenticator gets the port's allowAnonymous
                        // setting before it decides.
                        ctx.setAllowAnonymous(portSecurity.allowAnonymous());
                        new AnonymousAuthenticator(ctx).authenticate();
                    }
        		}

        		// This runs on every outcome of the check above, including failure, so makeFinal
        		// is always notified at the end.
        		cleanUp();
        	}

        } catch (Exception exc) {
        	// Any exception becomes an error message, and setError also runs makeFinal.
        	setError(exc.getMessage());
        }
    }


    //-----------------------------------------------------------------------------------
    //  Protected overrides of CisAuthenticator methods
    //-----------------------------------------------------------------------------------

    public List<String> getAuthSchemeChallenges(String url_challenge){
    	// Returns one challenge per scheme still allowed on the port. Schemes removed after a
    	// failed attempt no longer appear, and an empty list means none remain.
    	List<String> challenges = new ArrayList<String>();

    	for (TokenScheme ts : portSecurity.getTokenSchemes()) {
    		challenges.add(ts.getChallenge(url_challenge));
    	}

    	return challenges;
	}
    
    public void cleanUp() throws IOException {
        makeFinal.run();
    }


    @Override
    protected void setError(String message) {
        super.setError(message);
        makeFinal.run();
    }


    //-----------------------------------------------------------------------------------
    //  Helper methods for WsApiServlet
    //-----------------------------------------------------------------------------------

    /**
     * If any challenge string has been obtained from the token authenticator, this
     * retrieves it.  Otherwise, returns null.
     */
    public String getChallengeText() {
        return challengeText;
    }


    public boolean hasSoapFault() {
    	// True if the port always reports errors as SOAP faults, or if the SOAP step flagged this
    	// particular failure.
    	return (portSecurity.errorsAreSoapFaults() || soapFault);
    }


    public boolean allowSoapAuth() {
    	return portSecurity.allowsSoapAuth();
    }


    //-----------------------------------------------------------------------------------
    //  Initial authentication methods
    //-----------------------------------------------------------------------------------

    private boolean doAuthInitial(WsapiServletRequest request) {
    	// The thread hash tags the log lines of one request so they can be matched across stages.
    	if (logger.isDebug()) logger.debug("[" + Thread.currentThread().hashCode() + "] Loading authenticator's initial values.");
    	CisSessionHelper.ensureInitialization();

        //Require TLS?
    	if (checkTLS(request)) return true;

        //Check for existing session.
        String sessionToken = CisSessionHelper.getSessionTokenFromCookies(request.getCookies());
        // An existing session cookie ends authentication here; the stage stays INITIAL.
        if (sessionToken != null) {
        	loadSession(sessionToken);
        	makeFinal.run();
        	return true;
        }

        //Pick up license token.
        String licenseToken = request.getHeader("CompositeLicenseToken");
        // Set only when the header is present, so an absent header does not clear a value set
        // earlier.
        if (licenseToken != null) ctx.setLicenseToken(licenseToken);

        // The stage advances only after the TLS and session checks pass.
        authStage = Stage.TOKEN_AUTH;
        return false;
    }


    /**
     * Returns true after recording an error. The HTTPS port is identified only by comparing the
     * local port with the configured HTTPS port number.
     */
    private boolean checkTLS(WsapiServletRequest request) {
    	//Reject requests on the HTTPS port when the port security doesn't allow TLS.
    	if ( ! portSecurity.allowsTLS() && request.getLocalPort() == NewConfig.getInteger("/server/webservices/communications/https/port") ) {
            setError("The requested resource must not be accessed using the HTTP/S protocol.");
            return true;
    	}

    	if ( portSecurity.requiresTLS() && request.getLocalPort() != NewConfig.getInteger("/server/webservices/communications/https/port") ) {
            setError("The requested resource must be accessed using the HTTP/S protocol.");
            return true;
    	}

    	if ( portSecurity.requiresMutualTLS() && request.getAttribute(WsapiConstants.X509_CERTIFICATE_ATTRIBUTE) == null ) {
            setError("The requested resource must be accessed with a client certificate.");
            return true;
    	}

    	return false;
    }


    /**
     * Returns true when the request must stop for now (challenge, error, failure or session).
     * Returns false to continue into SOAP auth in the same call.
     */
    private boolean doAuthToken(WsapiServletRequest request) throws Exception {
    	AuthHeader authHeader = parseAuthorizationHeader(request);

    	// A missing header, a blank header, or a header with no space all count as "not offered".
    	if (authHeader == null) {
            if (portSecurity.requiresTokenAuth()) {
            	if (logger.isDebug()) logger.debug("[" + Thread.currentThread().hashCode() + "] Token authentication required but not offered.");
            	ctx.setStatus(AuthenticatorStatus.AUTH_CHALLENGE);
                return true;
            }

        	if (logger.isDebug()) logger.debug("[" + Thread.currentThread().hashCode() + "] No token authentication presented; skipping to WS-Security.");
        	authStage = Stage.SOAP_AUTH;

    	} else {
    		// A cached tokenAuthenticator means a multi-step scheme is in progress, so the scheme
    		// check only runs when none is cached. The assignment happens inside the condition. A
    		// provider returning null, for an unrecognized scheme, counts as "not allowed".
    		if (tokenAuthenticator == null && (!portSecurity.allowsTokenScheme(authHeader.scheme) || (( tokenAuthenticator = TokenAuthenticator.getInstance(ctx, authHeader.scheme)) == null))) {
    			//Not allowed to authenticate with this scheme.
    			String TOLERATE_LEVELS = NewConfig.getString("/server/config/security/authentication/TolerateUnusedSchemes");

    			// An unusable scheme is tolerated only if token auth is optional and the setting
    			// is not ERROR. IGNORE also suppresses the log line. Returning false falls through
    			// into SOAP auth.
    			if ( ( ! portSecurity.requiresTokenAuth() ) && ! TOLERATE_LEVELS.equalsIgnoreCase("ERROR")) {
    				if (! TOLERATE_LEVELS.equalsIgnoreCase("IGNORE"))
    					logger.log("Tolerating extraneous " + authHeader.scheme + " authorization token.  Adjust server configuration if an error is required.");
        			return false;
    			}

    			setError("Authentication scheme " + authHeader.scheme + " is not allowed.");
    			return true;
    		}

        	if (logger.isDebug()) logger.debug("[" + Thread.currentThread().hashCode() + "] Authentication token received: " + authHeader.toString());
        	tokenAuthenticator.authenticate(authHeader.token);

        	switch (ctx.getStatus()) {
        	case AUTH_CHALLENGE:
        		// The scheme is prefixed to the authenticator's text, e.g. scheme "X" and text
        		// "abc" give "X abc". tokenAuthenticator is kept, so the client's reply reaches
        		// the same instance.
        		this.challengeText = authHeader.scheme + " " + tokenAuthenticator.getChallengeText();
        		return true;
        	case AUTH_IDENTITY:
        		authStage = Stage.SOAP_AUTH;
        		break;
        	case AUTH_FAILURE:
        		//This is kind of an end-game rule.  The client shouldn't have offered a scheme if it wasn't
        		//  in the challenge but it is a practical reality that we should give one more shot at another
        		//  scheme. So, the scheme will be taken off the list no matter how the authentication failed
        		//  but we will reoffer the mechanism once only (which is due to a failed retry by default).
    			if (! ctx.isAllowRetry()) portSecurity.removeTokenScheme(authHeader.scheme);
        		// When no schemes remain, the status stays AUTH_FAILURE instead of becoming a
        		// challenge.
        		if (! portSecurity.getTokenSchemes().isEmpty() ) {
        			ctx.setStatus(AuthenticatorStatus.AUTH_CHALLENGE);
        		}
        		// Cleared so the next attempt validates its scheme from scratch.
        		tokenAuthenticator = null;
        		challengeText = null;
        		return true;
        	case AUTH_SESSION:
        		makeFinal.run();
        		return true;
        	default:
        		break;
    		}
    	}

    	return false;
    }

    private static final class AuthHeader {
    	public String scheme;
    	public String token;


    	@Override
        public String toString() {
        	return scheme + " " + token;
        }
    }


    /**
     * Splits at the first space after trimming: "Basic abc def" gives scheme "Basic" and token
     * "abc def". Extra spaces stay in the token, so "Basic  x" gives " x". The scheme's case is
     * kept.
     */
    private AuthHeader parseAuthorizationHeader(WsapiServletRequest request) {
    	String headerText = request.getHeader("Authorization");

    	if (headerText == null || headerText.trim().length() == 0) return null;

    	headerText = headerText.trim();
    	int spacePos = headerText.indexOf(" ");
    	if (spacePos < 0) return null;

    	AuthHeader authHeader = new AuthHeader();
    	authHeader.scheme = headerText.substring(0, spacePos);
    	authHeader.token = headerText.substring(spacePos+1);
    	return authHeader;
    }


    //-----------------------------------------------------------------------------------
    //  SOAP authentication methods
    //-----------------------------------------------------------------------------------

    /**
     * @return True if the authentication process is incomplete.
     */
    private boolean doAuthSoap(WsapiServletRequest request) throws Exception {
    	// When the port does not allow SOAP auth, nothing is checked and the ctx status is left
    	// unchanged.
    	if (portSecurity.allowsSoapAuth()) {
    		ParsedSOAPDocument soapDoc = parseSoapDoc(request);

    		// A body that cannot be parsed, or that is not XML, counts as "no credentials". It is
    		// an error only when SOAP auth is required.
    		if (soapDoc == null || soapDoc.getEnvelope() == null) {
        		if (logger.isDebug()) logger.debug("[" + Thread.currentThread().hashCode() + "] No WSSE authentication offered.");
          		if (portSecurity.requiresSoapAuth()) {
        			soapFault = true;
        			setError("Required SOAP authentication method not present in request.");
        			return true;
        		}

    		} else {
        		if (logger.isDebug()) logger.debug("[" + Thread.currentThread().hashCode() + "] Validating WSSE authentication credentials.");
        		new WsseUsernameTokenAuthenticator(ctx).authenticate(soapDoc, portSecurity.requiresSoapAuth());
    			// soapFault routes this failure through hasSoapFault.
    			if (ctx.getStatus() == AuthenticatorStatus.AUTH_FAILURE)
    				soapFault = true;
    		}
    	}

		return false;
    }


    /**
     * The parsed document is cached in the field. A document already stored in the "soap-document"
     * request attribute is reused. The "xml" substring test matches both text/xml and
     * application/soap+xml. A parse exception yields null.
     */
    public ParsedSOAPDocument parseSoapDoc(WsapiServletRequest request) {
        if (soapDoc == null) {
            soapDoc = (ParsedSOAPDocument) request.getAttribute("soap-document");
        }
        if (soapDoc == null) {
            try {
                String contentType = request.getContentType();
                if (contentType == null) {
                    //Assume XML when no content type is given.
                    contentType = "text/xml";
                }

                if (contentType.indexOf("xml") >= 0) {
                    InputStream is = request.getInputStream();
                    soapDoc = SOAPParserHelper.parse(is, contentType);
                }

            } catch (Exception exc) {
                soapDoc = null;
            }
        }

        return soapDoc;
    }
}
