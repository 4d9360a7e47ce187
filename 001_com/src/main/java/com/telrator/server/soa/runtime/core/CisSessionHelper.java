/*
 * Authenticates incoming web service requests and maps them to handlers. authenticateUser turns
 * HTTP Basic headers, a session cookie, X-WSSE headers and SOAP WS-Security tokens into one
 * WsapiCredential. It then either reuses the session a token names or authenticates a user and
 * starts a session bound to the thread's identity context. getRequestType, getTargetResource and
 * getHandler turn the URL suffix, path and method into a port, data service or operation target
 * and choose a handler for it. Shared static state is the module that initialize publishes and
 * ensureInitialization waits for, the alternate URL map kept current by a port change listener,
 * the digest nonce cache and the SOA engine version.
 */
package com.telrator.server.soa.runtime.core;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesTask;
import com.telrator.common.api.AttributeList;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.security.authentication.AuthenticationUtil;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.thread.ThreadPool;
import com.telrator.data.coder.Base64Coder;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.module.WsapiModule;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.User;
import com.telrator.server.repository.WsDataServicePort;
import com.telrator.server.repository.WsDefinitions;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.internal.RepositoryConcurrentModificationException;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.security.AuthenticationManager;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.server.session.SessionTlv;
import com.telrator.server.soa.runtime.binding.BindingValidator;
import com.telrator.server.wsapi.WsapiConstants;
import com.telrator.server.wsapi.WsapiHandler;
import com.telrator.server.wsapi.WsapiServletRequest;
import com.telrator.server.wsapi.WsapiServletResponse;
import com.telrator.server.wsapi.handlers.DataServiceHtmlHandler;
import com.telrator.server.wsapi.handlers.HttpGetInvocationHandler;
import com.telrator.server.wsapi.handlers.HttpPostInvocationHandler;
import com.telrator.server.wsapi.handlers.OperationCgiHandler;
import com.telrator.server.wsapi.handlers.OperationHtmlHandler;
import com.telrator.server.wsapi.handlers.SchemaHandler;
import com.telrator.server.wsapi.handlers.SoapInvocationHandler2;
import com.telrator.server.wsapi.handlers.TargetResource;
import com.telrator.server.wsapi.handlers.WsdlHandler;
import com.telrator.server.wsapi.util.HttpBasicAuthTokenParser;
import com.telrator.server.wsapi.util.WsapiCredential;
import com.telrator.xml.wsse.WsseConstants;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axis2.util.Base64;
import org.apache.tuscany.sca.host.embedded.SCADomain;

/**
 * Holds only static state and static methods; the nested listener and job classes reach the static
 * module, alternateURLs map and SOA engine directly, so every caller in the process shares one
 * copy of them.
 */
@SuppressWarnings("boxing")
public class CisSessionHelper implements WsapiConstants {

    /**
     * Keys looked up in the request property map given to authenticateUser and
     * getHeaderCredentials; lookups use the exact key, except the indirect authorization header,
     * which processIndirectAuthorizations matches ignoring case.
     */
    public static final String REQUEST_PROPERTY_AUTHORIZATION = "Authorization";
    public static final String REQUEST_PROPERTY_METHOD = "Method";
    public static final String REQUEST_PROPERTY_COMPOSITE_LICENSE_TOKEN = "CompositeLicenseToken";
    public static final String REQUEST_PROPERTY_REMOTE_HOST = "RemoteHost";
    public static final String REQUEST_PROPERTY_CONTENT_TYPE = "Content-Type";
    public static final String REQUEST_PROPERTY_CONTENT_LENGTH = "Content-Length";
    public static final String REQUEST_PROPERTY_TRANSPORT_TYPE = "Transport-Type";
    /**
     * Values compared against the Transport-Type property; isJMS(Map) tests only for the jms
     * value.
     */
    public static final String REQUEST_PROPERTY_TRANSPORT_TYPE_HTTP = "http";
    public static final String REQUEST_PROPERTY_TRANSPORT_TYPE_JMS = "jms";
    public static final String REQUEST_PROPERTY_USERNAME_TOKEN_HEADER = "X-WSSE";  // Basic authentication support
    public static final String REQUEST_PROPERTY_INDIRECT_AUTH = "X-Authorization-Indirect"; // Basic authentication support

    /**
     * These settings are read once when the class loads, so later configuration changes are not
     * seen by the digest checks in this class.
     */
    private static final boolean CFG_WSSE_CACHE_NONCES = NewConfig.getBoolean("/server/webservices/digestauth/cacheNonces");
    private static final boolean CFG_WSSE_ALLOW_XWSSE = NewConfig.getBoolean("/server/webservices/digestauth/allowXWSSE");
    private static final boolean CFG_WSSE_REQUIRE_NONCE = NewConfig.getBoolean("/server/webservices/digestauth/requireNonce");
    private static final boolean CFG_WSSE_REQUIRE_CREATED = NewConfig.getBoolean("/server/webservices/digestauth/requireCreated");
    private static final long WSSE_RESOLUTION_MILLIS = 60 * 1000;
    private static final long WSSE_TIMEOUT_INCREMENTS = NewConfig.getInteger("/server/webservices/digestauth/timeoutWindow");
    /**
     * The digest window is counted in one-minute steps: with a timeoutWindow of 5 the allowed skew
     * is 60000 * 5 = 300000 ms, five minutes either side of the server clock.
     */
    private static final long CFG_WSSE_DIGEST_TIMEOUT = WSSE_RESOLUTION_MILLIS * WSSE_TIMEOUT_INCREMENTS;
    /**
     * Null when nonce caching is off; processDigestArguments touches it only under the same flag
     * and synchronizes on it so that the replay check and the add happen as one step when requests
     * run concurrently.
     */
    private static final AuthenticationUtil.NonceCache nonceCache = CFG_WSSE_CACHE_NONCES ? new AuthenticationUtil.NonceCache(WSSE_RESOLUTION_MILLIS, WSSE_TIMEOUT_INCREMENTS) : null;

    /**
     * Used both as the local name of the SOAP UsernameToken element and as the prefix an X-WSSE
     * header value must start with.
     */
    private static final String WSSE_USERNAMETOKEN = "UsernameToken";

    /**
     * Each pattern is applied with matches(), so it must cover the whole header; the lazy prefix
     * finds the first occurrence of the key and group 1 captures the text between the quotes. For
     * UsernameToken Username="bob", Nonce="n1" the username pattern yields bob and the nonce
     * pattern yields n1.
     */
    private static final Pattern XWSSE_USERNAME = Pattern.compile(".*?Username=\"(.*?)\".*?");
    private static final Pattern XWSSE_PASSWORDTEXT = Pattern.compile(".*?PasswordText=\"(.*?)\".*?");
    private static final Pattern XWSSE_PASSWORDDIGEST = Pattern.compile(".*?PasswordDigest=\"(.*?)\".*?");
    private static final Pattern XWSSE_NONCE = Pattern.compile(".*?Nonce=\"(.*?)\".*?");
    private static final Pattern XWSSE_CREATED = Pattern.compile(".*?Created=\"(.*?)\".*?");

    private static final Logger logger = Logger.getLogger(CisSessionHelper.class);
    private static final Logger clientLogger = Logger.getLogger("client." + CisSessionHelper.class.getName());

    /**
     * Maps the alternate URL path of a data service port to the port's own repository path. It is
     * filled by initializePortListener, changed by PortChangeListener when repository events
     * arrive and read by getTargetResource while handling requests, so it is wrapped in a
     * synchronized map.
     */
    private static Map<Path, Path> alternateURLs = Collections.synchronizedMap(new HashMap<Path, Path>());

    /**
     * Publishes the module and wakes every thread blocked in ensureInitialization before the rest
     * of the setup, so waiting requests leave their first wait even while provider validation,
     * listener registration and SOA engine setup are still running.
     */
    public static void initialize(WsapiModule mod) {
        synchronized (moduleLock) {
            module = mod;
            moduleLock.notifyAll();
        }
        BindingValidator.validateProviders();
        // The config listener reacts to base URI and WSDL host name changes;
        // initializePortListener loads the current alternate URLs before registering for later
        // port changes.
        NewConfig.addPropertyChangeListener(new BaseURLOrHostNameChangeListener());
        initializePortListener();
        initSOAEngine();
    }

    private static void initializePortListener() {
        // Loads the alternate URLs once from the web services tree, then registers
        // PortChangeListener so later port events keep the map current.
        Repository repo = RepositoryManager.Provider.getInstance().getRepository();
        RepositoryConnection conn = repo.getConnection(true);
        Container webservices = (Container) conn.getResource(NamespaceConstants.PATH_WEBSERVICES, (short) 1);
        if (webservices != null) {
            alternateURLs.putAll(getAlternateURLs(webservices));
        }
        // The connection is closed whether or not the web services container was found.
        conn.close(false);
        // Registration passes the WsPort type and subtype, and PortChangeListener casts each
        // resource it loads to WsPort.
        repo.registerChangeListener(new PortChangeListener(),
                                    WsPort.TYPE,
                                    WsPort.SUBTYPE,
                                    7,
                                    "portChangeListener");
    }

    /**
     * Walks the container tree depth first: child folders are merged into the result before this
     * level's ports, so when two ports claim the same alternate URL the entry found at the
     * shallower level replaces the deeper one.
     */
    private static Map getAlternateURLs(Container c) {
        Map out = new HashMap();
        List<Container> folders = c.getChildren((short) 1, (short) -10);
        for (Container folder : folders) {
            out.putAll(getAlternateURLs(folder));
        }
        List<Resource> webservices = c.getChildren((short) 8);
        for (Resource r : webservices) {
            // The system web services resource is skipped, so its ports never get alternate URL
            // entries.
            if (r.getPath().equals(NamespaceConstants.PATH_WEBSERVICES_SYSTEM)) {
                continue;
            }
            List<Container> services = r.getChildren((short) 1, (short) -301);
            for (Container service : services) {
                List<WsDataServicePort> ports = service.getChildren(WsPort.TYPE, WsPort.SUBTYPE);
                for (WsDataServicePort port : ports) {
                    // Only ports that have an alternate URL produce an entry; the key is that URL
                    // parsed as a Path and the value is the port's own path, which
                    // getTargetResource resolves again.
                    if (port.getAlternateURL() != null) {
                        out.put(new Path(port.getAlternateURL()), port.getPath());
                    }
                }
            }
        }
        return out;
    }

    /**
     * Assigned by initialize while holding moduleLock; ensureInitialization and the impact job
     * read it after that.
     */
    protected static WsapiModule module;
    /**
     * Monitor that guards the assignment of module and carries the wait and notify between
     * ensureInitialization and initialize.
     */
    protected static Object moduleLock = new Integer(0);

    /**
     * Blocks the calling thread until initialize has supplied the module and then until the module
     * can accept requests. The outer null check skips the lock once the module is set; the while
     * loop rechecks after every wakeup, and an interrupt is swallowed so the thread keeps waiting
     * instead of returning early.
     */
    public static void ensureInitialization() {
        if (module == null) {
            synchronized (moduleLock) {
                while (module == null) {
                    try {
                        moduleLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        // Second stage: even with a module present, callers wait here until the module reports it
        // can accept requests.
        if (!module.canAcceptRequests()) {
            module.waitForAcceptRequests();
        }
    }


    /**
     * Gets a credential from the authorization token of the request header
     * <p>
     * Only HTTP Basic authorization tokens are parsed.
     * <p>
     * If no Basic authorization token is found, an empty wsapi credential is returned, unless
     * all authentication methods are required and they include HTTP Basic, in which case null is returned.
     *
     * @param authorizationToken  HTTP header authorization token
     * @param requireAllAuthMethods  If true, requires all authentication methods to pass
     * @param authMethods  The authentication methods to use to authenticate user.
     * @return  A wsapi credential
     * @throws Exception
     */
    public static WsapiCredential getUserCredential(String authorizationToken,
                                                    boolean requireAllAuthMethods,
                                                    int authMethods) throws Exception {

        WsapiCredential credential = null;
        // Only the Basic scheme is decoded: the six characters of "Basic " are dropped, the rest
        // is Base64-decoded with the platform charset and handed to HttpBasicAuthTokenParser; a
        // decoding or parsing exception propagates to the caller.
        if (authorizationToken != null && authorizationToken.startsWith("Basic ")) {
            String token = new String(Base64Coder.decode(authorizationToken.substring(6)));
            credential = HttpBasicAuthTokenParser.parse(token);
        } else {
            // Without a Basic token, null comes back only when all methods are required and bit
            // value 1 is set: requireAllAuthMethods true with authMethods 9 gives null, while
            // authMethods 8, or requireAllAuthMethods false, gives an empty credential that later
            // steps can fill in.
            if (!requireAllAuthMethods || ((authMethods & 1) == 0)) {
                credential = new WsapiCredential();
            }
        }
        return credential;
    }

    /**
     * Authenticates the user and sets the session security context in the thread.
     *
     *
     * @param soapDocument  the parsed soap request document
     * @param requestHeaders  the request header
     * @param cookies  the request cookies
     * @param response  the response to send errors to
     * @param method  the request method (scheme)
     * @param authMethods  the authentication methods to try
     * @param requireAllAuthMethods  if true, require all authentication methods to complete
     * @return  the session identified by the authentication.
     * @throws IOException
     */
    public static Session authenticateUser(ParsedSOAPDocument soapDocument,
                                           Map<String, ?> requestHeaders,
                                           Cookie[] cookies,
                                           ISessionErrorHandler response,
                                           short method,
                                           int authMethods,
                                           boolean requireAllAuthMethods) throws IOException
    {
        SessionManager sm = SessionManager.Provider.getInstance();
        Session session = null;

        // Read on every call, so switching anonymous login takes effect for the next request; when
        // on, it waives the required-credential checks below and supplies a fallback user.
        boolean allowAnonymousLogin = NewConfig.getBoolean("/server/config/security/enableAnonymousLogin");

        // First check for Basic http authentication
        WsapiCredential credential = null;
        String authorization = (String) requestHeaders.get(REQUEST_PROPERTY_AUTHORIZATION);
        try {
            // The request ends here with 401 when no credential can be built, either because Basic
            // was required and absent (null) or because decoding or parsing threw.
            credential = getUserCredential(authorization, requireAllAuthMethods, authMethods);
            if (credential == null)
            {
                response.sendError(HttpURLConnection.HTTP_UNAUTHORIZED,
                                   "The request must include HTTP Basic authentication credentials",
                                   false);
                return null;
            }
        } catch (Exception e) {
            response.sendError(HttpURLConnection.HTTP_UNAUTHORIZED, e.getMessage(), e, false);
            return null;
        }

//TODO: if authMethods does not include WSS then hasWsseCredential and later conditions can be eliminated

        // try to get session token from the cookie
        if (credential.getSessionToken() == null)
        {
            // A credential that already carries a session token keeps it; otherwise the first
            // cookie named session supplies one, which may still be null.
            String sessionToken = getSessionTokenFromCookies(cookies);
            credential.setSessionToken(sessionToken);
        }
        // try to get license token from the header
        if (credential.getLicenseToken() == null) {
            // The license token header is only a fallback when the credential does not already
            // hold one.
            credential.setLicenseToken((String)requestHeaders.get(REQUEST_PROPERTY_COMPOSITE_LICENSE_TOKEN));
        }

        // Then check for WS Security username token
        boolean hasWsseCredential = false;
        // WS-Security sources are read either when nothing identifies the caller yet and method is
        // 1, or whenever bit value 8 is set. That call can also replace the session and license
        // tokens from SOAP headers, so a sessionToken SOAP header wins over the session cookie.
        if ((credential.getUser() == null && credential.getSessionToken() == null && method == 1) || (authMethods & 8) > 0) {
            hasWsseCredential = getHeaderCredentials(soapDocument, requestHeaders, response, credential);
        }

        // Check after we have both basic auth and wsse to see if one is required but not supplied
        if (!hasWsseCredential && !allowAnonymousLogin && requireAllAuthMethods && ((authMethods & 8) > 0)) {
            response.sendError(HttpURLConnection.HTTP_UNAUTHORIZED, "The request must include WS Security UsernameToken credentials", false);
            return null;
        }

        // If we found a session token then use it to load the session
        if (credential.getSessionToken() != null) {
            // A session token bypasses user authentication: a resolvable session is reused and
            // bound to the thread's identity context even when user credentials were also sent. A
            // token the session manager does not resolve is a 401, sent as a WS-Security
            // failed-authentication fault when a WSS credential was found.
            session = sm.getSession(credential.getSessionToken());
            if (session == null) {
                if (logger.isDebug()) {
                    logger.debug("Invalid session token");
                }
                if (hasWsseCredential) {
                    response.sendError(HttpURLConnection.HTTP_UNAUTHORIZED, "Invalid session.", null, true, WsseConstants.FAULTCODE_FAILED_AUTHENTICATION);
                } else {
                    response.sendError(HttpURLConnection.HTTP_UNAUTHORIZED, "Invalid session.", false);
                }
                return null;
            }

            IdentityService identityService = IdentityService.Provider.getInstance();
            identityService.setContext(new ServerSecurityContext(session));
            return session;
        }

        // If we didn't get a session token, we need to authenticate the user
        RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        try {
            User user = null;
            AuthenticationManager am = AuthenticationManager.Provider.getInstance();

            // First try http authentication
            if ((authMethods & 1) > 0) {
                if (logger.isDebug()) {
                    logger.debug("Authenticating HTTP Basic credential: " + credential);
                }
                String userName = credential.getUser();
                if (userName != null)
                {
                    try
                    {
                        String password = credential.getPassword();
                        if (password == null) {
                            password = "";
                        }

                        String domain = credential.getDomain();
                        if (domain == null) {
                            domain = "composite";
                        }

                        user = am.authenticate(repoConn, userName, domain, password, requestHeaders, null);
                    } catch (Exception e) {
                        if (logger.isDebug()) {
                            logger.debug("Authentication failed.", e);
                        }
                        response.sendError(HttpURLConnection.HTTP_UNAUTHORIZED, e.getMessage(), e, false);
                        return null;
                    }
                } else if (!allowAnonymousLogin && requireAllAuthMethods)
                {
                    response.sendError(HttpURLConnection.HTTP_UNAUTHORIZED, "Authentication failed", false);
                    return null;
                }
            }

            // Then try WS-Security if no valid http credential was provided unless require all authentication is selected.
            if (((authMethods & 8) > 0) && ((user == null) || (requireAllAuthMethods))) {
                if (logger.isDebug()) {
                    logger.debug("Authenticating WSS credential: " + credential);
                }

                String userName = credential.getWssUser();
                if (userName != null)
                {
                    try
                    {
                        String password = credential.getWssPassword();
                        if (password == null) {
                            password = "";
                        }

                        String domain = credential.getWssDomain();
                        if (domain == null) {
                            domain = "composite";
                        }

                        // Digest credentials go through authenticateDigest with the nonce and
                        // created time stored by processDigestArguments; plain text passwords go
                        // through the same authenticate call that Basic uses.
                        User user2 = credential.isWssDigest() ?
                                 am.authenticateDigest(repoConn, userName, password, credential.getWssNonce(), credential.getWssCreated(), requestHeaders) :
                                 am.authenticate(repoConn, userName, domain, password, requestHeaders, null);
                        // When Basic already found a user, the WSS user must have the same id or
                        // the request fails as conflicting; when it did not, the WSS user is
                        // taken.
                        if (user == null) {
                            if (user2 != null) {
                                user = user2;
                            }
                        } else if (user.getId() != user2.getId()) {
                            response.sendError(HttpURLConnection.HTTP_UNAUTHORIZED,
                                               "The HTTP Basic Authentication credentials conflict with the WS Security UsernameToken credentials.",
                                               null, true, WsseConstants.FAULTCODE_FAILED_AUTHENTICATION);
                            return null;
                        }

                    }
                    catch (Exception e)
                    {
                        if (logger.isDebug()) {
                            logger.debug("Authentication failed.", e);
                        }
                        response.sendError(HttpURLConnection.HTTP_UNAUTHORIZED, e.getMessage(), e, true, WsseConstants.FAULTCODE_FAILED_AUTHENTICATION);
                        return null;
                    }
                }
                else if (!allowAnonymousLogin && requireAllAuthMethods)
                {
                    response.sendError(HttpURLConnection.HTTP_UNAUTHORIZED, "Authentication failed", false);
                    return null;
                }
            }

            // Use the anonymous user if no valid authenticated user was found and anonymous login was allowed via config.
            if (allowAnonymousLogin && user == null) {
                try {
                    if (logger.isDebug()) {
                        logger.debug("Authenticating anonymous user");
                    }
                    user = am.authenticate(repoConn, "anonymous", "composite", null, requestHeaders, null);
                } catch (Exception e) {
                    if (logger.isDebug()) {
                        logger.debug("Authentication failed.", e);
                    }
                    response.sendError(HttpURLConnection.HTTP_UNAUTHORIZED, e.getMessage(), false);
                    return null;
                }
            }

            // If we didn't authenticate a user return an error
            if (user == null) {
                response.sendError(HttpURLConnection.HTTP_UNAUTHORIZED, "Authentication failed", false);
                return null;
            }

            try {
                // The session password is the Basic password when one was given, else the user's
                // stored clear-text password, so a WSS-only login uses the stored one.
                String passwd = credential.getPassword();

                if (passwd == null && user.getPassword() != null) {
                    passwd = user.getPassword().getClearText();
                }
                // The host name comes from the RemoteHost request property; startSession also
                // binds the security context and applies any indirect data source credentials.
                session = startSession(sm,
                                       user,
                                       (String)requestHeaders.get(REQUEST_PROPERTY_REMOTE_HOST),
                                       credential.getLicenseToken(),
                                       passwd,
                                       requestHeaders);
                return session;
            } catch (Exception e) {
                if (logger.isDebug()) {
                    logger.debug("Error creating session.", e);
                }
                // Session creation failures, including the license failure raised by startSession,
                // become 401s, sent as a SOAP fault when a WSS credential was presented.
                if (hasWsseCredential) {
                    response.sendError(HttpURLConnection.HTTP_UNAUTHORIZED, e.getMessage(), null, true, WsseConstants.FAULTCODE_FAILED_AUTHENTICATION);
                } else {
                    response.sendError(HttpURLConnection.HTTP_UNAUTHORIZED, e.getMessage(), false);
                }
                return null;
            }
        } finally {
            if (repoConn != null) {
                repoConn.close(true);
            }
        }
    }

    /**
     * Starts up a session by calling the session manager with the specified parameters.
     *
     * @param sm           The session manager
     * @param user         The user
     * @param hostName     The host name
     * @param licenseToken The license token
     * @param properties Map of HTTP Header keys and values
     * @return the session that was created
     * @throws Exception if a problem occurs
     */
    private static Session startSession(SessionManager sm,
                                        User user,
                                        String hostName,
                                        String licenseToken,
                                        String sessionPassword,
                                        Map<String, ?> properties) throws Exception {
        // Only the user, host name, license token and session password vary per call; every other
        // argument is a fixed value for sessions started here.
        Session session = sm.startSession(user,
                                          2,
                                          -1,
                                          hostName,
                                          -1,
                                          null,
                                          licenseToken,
                                          sessionPassword,
                                          null,
                                          null);
        // A null session is turned into an exception describing a license refusal, which
        // authenticateUser reports as a 401.
        if (session == null) {
            throw new Exception("Session creation request failed due to a server license issue. Please refer to the server event log for more details.");
        }
        // Prepares the session's locks and binds the session as the thread's security context, so
        // later work on this thread runs as this session.
        CisSessionSync.initLocks(session);
        IdentityService identityService = IdentityService.Provider.getInstance();
        identityService.setContext(new ServerSecurityContext(session));

        processIndirectAuthorizations(session, properties);
        return session;
    }

    /**
     * Entry for callers that already hold an authenticated user: it uses the shared session
     * manager and the private startSession, then attaches the given subject and returns what
     * setSubject returns.
     */
    public static Session startSession(User user,
                                       String hostName,
                                       String licenseToken,
                                       String password,
                                       Map<String, ?> properties,
                                       Subject subject) throws Exception {
        SessionManager sm = SessionManager.Provider.getInstance();
        return startSession(sm, user, hostName, licenseToken, password, properties).setSubject(subject);
    }

    /**
     * Attempts to find a session cookie and return the value of the cookie
     *
     * @param cookies  the cookies to search for the session token
     * @return the session token from the cookies
     */
    public static String getSessionTokenFromCookies(Cookie[] cookies)
    {
        String sessionToken = null;
        if (cookies != null)
        {
            for (int i = 0; i < cookies.length; i++)
            {
                // A cookie matches when its name matches. The first match
                // wins, and a null array yields null.
                if ("session".equals(cookies[i].getName()))
                {
                    // The match is case-sensitive and the value is returned as is;
                    // authenticateUser checks it against the session manager.
                    sessionToken = cookies[i].getValue();
                    break;
                }
            }
        }
        return sessionToken;
    }

    /**
     * Reuses the first active transaction of the session that is in explicit-commit mode, so calls
     * made inside a client-controlled transaction join it; other active transactions are passed
     * over, and when none qualifies a new one is created for the session.
     */
    public static TransactionContext getTransactionContext(Session session) {
        TransactionContext tcontext = null;
        // See if on-going transaction can be used
        List tcontexts = TransactionManager.getActiveTransactionsBySession(session);
        for (Iterator it = tcontexts.iterator(); it.hasNext();) {
            TransactionContext tc = (TransactionContext) it.next();
            if (tc.getMode() == TransactionContext.TXN_MODE_EXPLICIT_COMMIT) {
                tcontext = tc;
                break;
            }
        }
        if (tcontext == null) {
            tcontext = TransactionManager.createTransaction(session,
                                                            1,
                                                            0);
        }
        return tcontext;
    }

    /**
     * Attempts to get WS-Security credentials from the specified SOAP header.
     *
     * @param soapDocument the SOAP Document.
     * @param requestProperties the request properties.
     * @param response the response to send errors to
     * @param credential the credential to directly populate
     * @return true if a valid wsse credential was found.
     */
    @SuppressWarnings("OverlyLongMethod")
    public static boolean getHeaderCredentials(ParsedSOAPDocument soapDocument, Map<String, ?> requestProperties,
                                               ISessionErrorHandler response, WsapiCredential credential)
    {
        boolean result = false;
        try {
            String contentType = (String) requestProperties.get(REQUEST_PROPERTY_CONTENT_TYPE);

            // An allowed X-WSSE header that yields a credential returns true at once; one that
            // fails to parse falls through, so a SOAP WS-Security token can still succeed.
            String XwsseHeader = (String) requestProperties.get(REQUEST_PROPERTY_USERNAME_TOKEN_HEADER);
            if (XwsseHeader != null) {
                if (CFG_WSSE_ALLOW_XWSSE) {
                    if (processXWSSEHeader(XwsseHeader, credential)) {
                        return true;
                    }
                }
            }

            // SOAP headers are examined only when the body is not a form post, the content type
            // begins with text/xml and at least one header was parsed.
            if (!"application/x-www-form-urlencoded".equals(contentType))
            {
                Map<QName, OMElement> headers = soapDocument.getHeaders();
                if (contentType.startsWith("text/xml") && !headers.isEmpty()) {
                    String NS_WSSE2 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
                    String NS_WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
                    String PASSWORD_TEXT_WSS2 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
                    String PASSWORD_DIGEST_WSS2 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";
                    // The 2002 secext Security header is looked up first and the 2004 one only
                    // when it is absent, so a message carrying both uses the 2002 header.
                    OMElement wsse = headers.get(new QName("http://schemas.xmlsoap.org/ws/2002/04/secext", "Security"));
                    if (wsse == null) {
                        wsse = headers.get(new QName(NS_WSSE2, "Security"));
                    }
                    if (wsse != null) {
                        // Every element child of the Security header is examined, and a later
                        // UsernameToken overwrites fields set by an earlier one in the same
                        // credential.
                        for (OMNode child = wsse.getFirstOMChild(); child != null; child = child.getNextOMSibling()) {
                            if (child.getType() == OMNode.ELEMENT_NODE) {
                                OMElement childEle = (OMElement) child;
                                // any child in the 2002 namespace is read as a username token
                                if ("http://schemas.xmlsoap.org/ws/2002/04/secext".equals(childEle.getQName().getNamespaceURI())
                                        || NS_WSSE2.equals(childEle.getQName().getNamespaceURI())
                                        && WSSE_USERNAMETOKEN.equals(childEle.getQName().getLocalPart())) {
                                    String username = null;
                                    String passwordDigest = null;
                                    String nonce = null;
                                    String createdTimestamp = null;
                                    for (OMNode subchild = childEle.getFirstOMChild(); subchild != null; subchild = subchild.getNextOMSibling()) {
                                        if (subchild.getType() == OMNode.ELEMENT_NODE) {
                                            OMElement subchildEle = (OMElement) subchild;
                                            if ("http://schemas.xmlsoap.org/ws/2002/04/secext".equals(subchildEle.getQName().getNamespaceURI())
                                            || NS_WSSE2.equals(subchildEle.getQName().getNamespaceURI())
                                            || NS_WSU.equals(subchildEle.getQName().getNamespaceURI())) {
                                                if ("Username".equals(subchildEle.getQName().getLocalPart())) {
                                                    username = subchildEle.getText();
                                                    if (username != null) {
                                                        // A name with @ is split: bob@ldap becomes user bob
                                                        // in domain ldap, and for a@b@c only a and b are
                                                        // kept. A Username element alone already makes the
                                                        // result true, even without a password.
                                                        String[] parts = username.split("@");
                                                        if (parts.length > 1) {
                                                            credential.setWssDomain(parts[1]);
                                                        }
                                                        credential.setWssUser(parts[0]);
                                                    }
                                                    result = true;
                                                } else if ("Password".equals(subchildEle.getQName().getLocalPart())) {
                                                    // The Type attribute is parsed as a QName and its
                                                    // local part compared; a full profile URI without
                                                    // braces becomes the local part unchanged, so both
                                                    // the short names and the full URIs match, while a
                                                    // prefixed value such as wsse:PasswordText does not.
                                                    // A Password without Type is ignored.
                                                    String type = subchildEle.getAttributeValue(new QName("Type"));
                                                    if (type != null) {
                                                        if ("PasswordText".equals(QName.valueOf(type).getLocalPart()) ||
                                                            PASSWORD_TEXT_WSS2.equals(QName.valueOf(type).getLocalPart())) {
                                                            credential.setWssPassword(subchildEle.getText());
                                                            result = true;
                                                        } else if ("PasswordDigest".equals(QName.valueOf(type).getLocalPart()) || PASSWORD_DIGEST_WSS2.equals(QName.valueOf(type).getLocalPart())) {
                                                            // The digest is only remembered here and checked
                                                            // after the loop, since Nonce and Created may come
                                                            // after the Password element.
                                                            passwordDigest = subchildEle.getText();
                                                        }
                                                    }
                                                } else if ("Nonce".equals(subchildEle.getQName().getLocalPart())) {
                                                    nonce = subchildEle.getText();
                                                } else if ("Created".equals(subchildEle.getQName().getLocalPart())) {
                                                    createdTimestamp = subchildEle.getText();
                                                }
                                            }
                                        }
                                    }
                                    // process digest if necessary
                                    if ((username != null) && (passwordDigest != null)) {
                                        // The digest outcome replaces the result set by the
                                        // Username step. That step has already stored a domain for
                                        // a name containing @, and processDigestArguments rejects
                                        // a credential with a domain, so a digest token for
                                        // bob@ldap yields false.
                                        result = processDigestArguments(credential, username, passwordDigest, nonce, createdTimestamp);
                                    }
                                }
                            }
                        }
                    }

                    // licenseToken and sessionToken SOAP headers overwrite the values taken
                    // earlier from the HTTP header and the session cookie.
                    OMElement licenseToken = headers.get(new QName("http://www.telrator.com/services/system/util/security", "licenseToken"));
                    if (licenseToken != null) {
                        credential.setLicenseToken(licenseToken.getText());
                    }
                    OMElement sessionToken = headers.get(new QName("http://www.telrator.com/services/system/util/security", "sessionToken"));
                    if (sessionToken != null) {
                        credential.setSessionToken(sessionToken.getText());
                    }
                }
            }
        } catch (Exception ex) {
            //TODO: should we send an error????
            if (logger.isDebug()) {
                // Any exception here, including a DatatypeConfigurationException from digest
                // processing, is logged at debug level and turns the result into false; no error
                // is sent from this method.
                logger.debug("Error reading WS Security credentials.", ex);
            }
            result = false;
        }
        return result;
    }

    /**
     * Parses a value such as UsernameToken Username="bob@ldap", PasswordText="pw", which stores
     * WSS user bob, domain ldap and password pw and returns true. Exactly one password form must
     * be present: both or neither give false, as does a missing Username or a value that does not
     * start with UsernameToken after trimming.
     */
    public static boolean processXWSSEHeader(String htmlHeader, WsapiCredential credential) throws DatatypeConfigurationException {
        if (htmlHeader == null) {
            return false;
        }

        String header = htmlHeader.trim();
        if (!header.startsWith(WSSE_USERNAMETOKEN)) {
            return false;
        }

        String userName = scanHeader(XWSSE_USERNAME, header);
        String domainName = null;
        if (userName != null) {
            // Only the first two @ parts are kept, as in the SOAP path.
            String[] parts = userName.split("@");
            if (parts.length > 1) {
                domainName = parts[1];
                userName = parts[0];
            }

            String passwordText = scanHeader(XWSSE_PASSWORDTEXT, header);
            String passwordDigest = scanHeader(XWSSE_PASSWORDDIGEST, header);
            String nonce = scanHeader(XWSSE_NONCE, header);
            String created = scanHeader(XWSSE_CREATED, header); // Created -- XML Schema datetime

            if (passwordText != null) {
                if (passwordDigest != null) {
                    // both password forms passed
                    return false;
                } else {
                    credential.setWssUser(userName);
                    credential.setWssDomain(domainName);
                    credential.setWssPassword(passwordText);
                }
            } else if (passwordDigest != null) {
                // The digest path passes only the name before any @; the domain part is not stored
                // for digests, and processDigestArguments fills in the user, digest, nonce and
                // created time.
                return processDigestArguments(credential, userName, passwordDigest, nonce, created);
            } else {
                // no password passed
                return false;
            }
        } else {
            // no user name passed
            return false;
        }
        return true;
    }

    /**
     * Validates a digest token before storing it: each rejection returns false and leaves the
     * credential untouched, and success stores the user, the digest as password, the nonce, the
     * created time and the digest flag. A credential that already has a WSS domain is rejected.
     */
    private static boolean processDigestArguments(WsapiCredential credential,
                                                  String user,
                                                  String pswdDigest,
                                                  String nonce,
                                                  String created) throws DatatypeConfigurationException {
        if ((user == null) || (pswdDigest == null)
                || (credential == null)
                || (credential.getWssDomain() != null)) {
            return false;
        }

        // if created is required but doesn't exist return an error
        if (CFG_WSSE_REQUIRE_CREATED && (created == null)) {
            return false;
        }

        // if nonce is required but doesn't exist return an error
        if (CFG_WSSE_REQUIRE_NONCE && (nonce == null)) {
            return false;
        }

        // Without a created value no age check is made; when present it is parsed as an XML Schema
        // dateTime, an unparsable value is a rejection, and a DatatypeConfigurationException from
        // creating the factory propagates to the caller.
        if (created != null) {
            // Parse the created date as an XML Schema datetime
            long createdTimestamp;
            try {
                createdTimestamp = DatatypeFactory.newInstance().newXMLGregorianCalendar(created).toGregorianCalendar().getTimeInMillis();
            } catch (IllegalArgumentException e) {
                return false;
            }

            // Check for expired time
            if (isWsseDigestExpired(createdTimestamp)) {
                return false;
            }
        }

        // reject a nonce that was already used
        if (CFG_WSSE_CACHE_NONCES) {
            // The replay key joins nonce, created (or nothing) and digest, so a nonce reused with
            // a different digest or created time gives a different key. An empty or absent nonce
            // skips the replay check, and the lock keeps two concurrent requests with the same key
            // from both passing.
            if (nonce != null && nonce.length() > 0) {
                String cachedValue = nonce + ((created != null) ? created : "") + pswdDigest;
                synchronized (nonceCache) {
                    if (nonceCache.isNoncePresent(cachedValue)) {
                        return false;
                    }
                    nonceCache.addNonce(cachedValue);
                }
            }
        }

        credential.setWssUser(user);
        credential.setWssPassword(pswdDigest);
        credential.setWssNonce(nonce);
        credential.setWssCreated(created);
        credential.setWssIsDigest(true);
        return true;
    }

    /**
     * Uses the absolute difference, so skew in either direction counts: with a 300000 ms limit, a
     * timestamp 300001 ms old or ahead is expired, while exactly 300000 is not.
     */
    private static boolean isWsseDigestExpired(long timestamp) {
        return Math.abs(System.currentTimeMillis() - timestamp) > CFG_WSSE_DIGEST_TIMEOUT;
    }

    /**
     * Returns group 1 only when the whole target matches, else null; a key absent from the header
     * gives null.
     */
    private static String scanHeader(Pattern pattern, String target) {
        Matcher m = pattern.matcher(target);
        return m.matches() ? m.group(1) : null;
    }

    /**
     * Returns null when no session manager is available instead of failing; otherwise whatever the
     * manager resolves for the token, which may also be null.
     */
    public static Session loadSessionFromToken(String sessionToken) {
        SessionManager sm = SessionManager.Provider.getInstance();
        if (sm == null) {
            return null;
        }
        return sm.getSession(sessionToken);
    }

    /**
     * Same as the two-argument form starting from a fresh Subject.
     */
    public static Subject setPreSessionCertificates(X509Certificate[] certs) {
        return CisSessionHelper.setPreSessionCertificates(null, certs);
    }

    /**
     * With a non-empty chain the subject is stored on the thread through SessionTlv and then
     * filled: the first certificate's X.500 subject becomes a principal and each certificate
     * becomes a public credential. A null or empty chain returns the subject unchanged and leaves
     * the thread alone.
     */
    public static Subject setPreSessionCertificates(Subject subj, X509Certificate[] certs) {
        Subject subject = (subj == null) ? new Subject() : subj;
        if (certs != null && certs.length > 0) {
            SessionTlv.setPreSessionSubject(subject);
            X500Principal principal = certs[0].getSubjectX500Principal();
            if (principal != null) {
                subject.getPrincipals().add(principal);
            }
            Set<Object> subjCreds = subject.getPublicCredentials();
            for (X509Certificate cert : certs) {
                subjCreds.add(cert);
            }
        }
        return subject;
    }

    public static boolean isOperation(Resource resource) {
        // Types 9, 2 and 3 are the same three types getTargetResource tries, in that order, when
        // looking up an operation under a port's implementation.
        return resource.getType() == 9
            || resource.getType() == 2
            || resource.getType() == 3;
    }

    public static boolean isWsdlPort(Resource resource) {
        // Both type and subtype must match; getTargetResource instead checks only the subtype of a
        // resource it fetched by type.
        return resource.getType() == WsPort.TYPE
            && resource.getSubType() == WsPort.SUBTYPE;
    }

    public static boolean isDataService(Resource resource) {
        // Type 8 with subtype -300 is the pairing getTargetResource uses to recognise a data
        // service.
        return resource.getType() == 8
            && resource.getSubType() == -300;
    }

    /**
     * Resolves the path to determine the resource that is being targeted.
     *
     * @param response  the response to send errors to
     * @param requestType the request type
     * @param path  the path to resolve
     * @param repoConn  the repository connection
     *
     * @return a target resource that represents the resolved value
     * @throws IOException
     * @throws ServletException
     */
    @SuppressWarnings("OverlyLongMethod")
    public static TargetResource getTargetResource(ISessionErrorHandler response,
                                                   int requestType,
                                                   String path,
                                                   RepositoryConnection repoConn) throws IOException, ServletException
    {
        // The path is URL-decoded and placed under WEBSERVICES_PATH, so callers pass the part
        // after the web services root. Lookups go port, data service, operation under a parent
        // port, then alternate URL; any match with a non-zero impact level is answered with 409
        // Conflict, the last sendError argument being true only for RT_WS requests.
        path = URLDecoder.decode(path, "UTF-8");
        Path resourcePath = new Path(WEBSERVICES_PATH, new Path(path));
        if (logger.isDebug()) {
            logger.debug("Looking up handler for: " + resourcePath);
        }

        // first check for port
        Resource resource = repoConn.getResource(resourcePath, (short) 1);
        // A resource fetched as type 1 counts as a port only when its subtype is the WsPort
        // subtype.
        if (resource != null && resource.getSubType() == WsPort.SUBTYPE) {
            if (logger.isDebug()) {
                logger.debug("Resource path is a PORT.");
            }

            if (resource.getImpactLevel() != 0) {
                response.sendError(HttpURLConnection.HTTP_CONFLICT, resource.getImpactMessage(),
                                   (requestType == RT_WS));
                return null;
            } else {
                return new TargetResource((WsPort) resource);
            }
        }

        // then check for data service
        resource = repoConn.getResource(resourcePath, (short) 8);
        if (resource != null && resource.getSubType() == -300) {
            if (logger.isDebug()) {
                logger.debug("Resource path is a DATA SERVICE.");
            }

            if (resource.getImpactLevel() != 0) {
                response.sendError(HttpURLConnection.HTTP_CONFLICT, resource.getImpactMessage(),
                                   (requestType == RT_WS));
                return null;
            } else {
                return new TargetResource((WsDefinitions) resource);
            }
        }

        // check for a path whose parent is a port and whose name is an operation
        Path parentPath = resourcePath.getParentPath();
        String resourceName = resourcePath.getName();
        Resource parentResource = repoConn.getResource(parentPath, (short) 1);
        if (parentResource != null && parentResource.getSubType() == WsPort.SUBTYPE) {
            if (logger.isDebug()) {
                logger.debug("Parent resource path is a PORT for " + resourcePath + '.');
            }

            if (parentResource.getImpactLevel() != 0) {
                response.sendError(HttpURLConnection.HTTP_CONFLICT, parentResource.getImpactMessage(),
                                   (requestType == RT_WS));
                return null;
            } else {
                String implName = ((WsPort) parentResource).getService().getImplementation().getName();
                Path actualPath = new Path(parentPath.getParentPath(), new Path(implName + '/' + resourceName));
                // Types 9, 2 and 3 are tried in that order and the first hit wins.
                resource = repoConn.getResource(actualPath, (short) 9);
                if (resource == null) {
                    resource = repoConn.getResource(actualPath, (short) 2);
                }
                if (resource == null) {
                    resource = repoConn.getResource(actualPath, (short) 3);
                }
                if (resource != null) {
                    if (logger.isDebug()) {
                        logger.debug("Resource path is an OPERATION.");
                    }

                    if (resource.getImpactLevel() != 0) {
                        response.sendError(HttpURLConnection.HTTP_CONFLICT, resource.getImpactMessage(),
                                           (requestType == RT_WS));
                        return null;
                    } else {
                        return new TargetResource((WsPort) parentResource, resource);
                    }
                } else {
                      if (logger.isDebug()) {
                          logger.debug("Operation resource not found for uri=" + resourcePath.toUrlString() + " and actual-path=" + actualPath.toUrlString() + '.');
                      }
                      // An operation name that matches nothing still targets the port itself, so
                      // the request is handled at port level instead of being refused.
                      return new TargetResource((WsPort) parentResource);
                }
            }
        }

        // Fall down and check for an alternate URL path
        Path alternatePath = alternateURLs.get(resourcePath);
        if (alternatePath != null) {
            String p = alternatePath.subpath(2, alternatePath.getNumParts()).toString();
            return CisSessionHelper.getTargetResource(response, requestType, p, repoConn);
        }

        // no luck!!
        if (logger.isDebug()) {
            logger.debug("No matching resource found.");
        }
        return null;
    }

    /**
     * Unlike getTargetResource, the path is used as a full repository path with no URL decoding
     * and no web services prefix, and a null result is returned with no error sent.
     */
    public static Resource getResource(ISessionErrorHandler response,
                                       int requestType,
                                       String path,
                                       RepositoryConnection repoConn,
                                       short resourceType) throws IOException, ServletException
    {
        Path resourcePath = new Path(path);
        if (logger.isDebug()) {
            logger.debug("Looking up handler for: " + resourcePath);
        }

        return repoConn.getResource(resourcePath, resourceType);
    }

    /**
     * Handles schema requests only: a GET with RT_XSD or RT_XSD_LOCAL gets a SchemaHandler over
     * the given object, and every other combination yields null.
     */
    public static WsapiHandler getHandler(WsapiServletRequest request,
                                          WsapiServletResponse response,
                                          Session session,
                                          TransactionContext tcontext,
                                          Object resource,
                                          int method,
                                          int requestType)
    {
        if (method == GET) {
            if (requestType == RT_XSD || requestType == RT_XSD_LOCAL) {
                return new SchemaHandler(request, response, response, session, tcontext, resource);
            }
        }
        return null;
    }

    /**
     * Dispatches on what the target resolved to, checked in the order operation, port, data
     * service; each kind accepts only certain method and request type pairs, and any other pair
     * returns null for the caller to reject.
     */
    public static WsapiHandler getHandler(WsapiServletRequest request,
                                          WsapiServletResponse response,
                                          Session session,
                                          TransactionContext tcontext,
                                          TargetResource resource,
                                          int method,
                                          int requestType)
    {
        // NOTE: requestType is non-zero when the resource name includes an extension such as *.html or *.cgi.

        // NOTE: Only support HTTP GET and POST on operation

        if (resource.isValidOperation())
        {
            if (logger.isDebug()) {
                logger.debug("Looking up OPERATION method=" + method + " or requestType=" + requestType);
            }

            // A path with no recognised extension has request type 0 and matches none of these
            // branches, so an operation is served only through an .html, .ws or .cgi form.
            if (method == GET) {
                if (requestType == RT_HTML) {
                    return new OperationHtmlHandler(request, response, session, tcontext, resource.getPort(), resource.getOperation());
                } else if (requestType == RT_WS) {
                    return new HttpGetInvocationHandler(request, response, session, tcontext, resource.getPort(), resource.getOperation());
                }
            } else if (method == POST) {
                if (requestType == RT_CGI) {
                    return new OperationCgiHandler(request, response, session, tcontext, resource.getPort(), resource.getOperation());
                } else if (requestType == RT_WS) {
                    return new HttpPostInvocationHandler(request, response, session, tcontext, resource.getPort(), resource.getOperation());
                }
            }

            if (logger.isDebug()) {
                logger.debug("Unsupported OPERATION method=" + method + " or requestType=" + requestType);
            }
            return null;

        } else if (resource.isValidPort())
        {
            if (logger.isDebug()) {
                logger.debug("Unsupported PORT method=" + method + " or requestType=" + requestType);
            }

            // A port accepts POST only with RT_WS, from a path ending in .ws, and GET only with
            // RT_WSDL, from a .wsdl suffix or a wsdl query string.
            if (method == POST) {
                if (requestType == RT_WS) {
                    return new SoapInvocationHandler2(request, response, response, session, tcontext, resource.getPort());
                }
            } else if (method == GET) {
                if (requestType == RT_WSDL) {
                    return new WsdlHandler(request, response, response, session, tcontext, resource.getPort());
                }
            }

            if (logger.isDebug()) {
                logger.debug("Unsupported PORT method=" + method + " or requestType=" + requestType);
            }
            return null;

        } else if (resource.isValidDataService())
        {
            if (logger.isDebug()) {
                logger.debug("Looking for DATA SERVICE method=" + method + " or requestType=" + requestType);
            }

            // Data services accept only GET, with RT_HTML, RT_WSDL or RT_WSDL_IMPORT; the last two
            // differ only in the extra true passed to WsdlHandler.
            if (method == GET) {
                if (requestType == RT_HTML) {
                    return new DataServiceHtmlHandler(request, response, session, tcontext, resource.getDefinitions());
                } else if (requestType == RT_WSDL) {
                    return new WsdlHandler(request, response, response, session, tcontext, resource.getDefinitions());
                } else if (requestType == RT_WSDL_IMPORT) {
                    return new WsdlHandler(request, response, response, session, tcontext, resource.getDefinitions(), true);
                }
            }

            if (logger.isDebug()) {
                logger.debug("Unsupported DATA SERVICE method=" + method + " or requestType=" + requestType);
            }
            return null;
        }

        if (logger.isDebug()) {
            logger.debug("No matching handler found.");
        }
        return null;
    }

    /**
     * Attempts to figure out the request type based on the file extensions.
     *
     * @param path  uri path
     * @param queryString  uri query string
     * @return  the request type to use based on the extension.
     */
    public static int getRequestType(String path, String queryString) {
        // Suffixes are checked in a fixed order and only the first match counts; the wsdl query
        // string is consulted only when no suffix matched, so a/b.html?wsdl is RT_HTML while
        // a/b?WSDL is RT_WSDL. The suffix checks are case-sensitive, so a/b.WSDL with no query
        // gives 0.
        int requestType = 0;
        if (path.endsWith(".cgi")) {
            path = path.substring(0, path.length() - 4);
            requestType = RT_CGI;
        } else if (path.endsWith(".html")) {
            path = path.substring(0, path.length() - 5);
            requestType = RT_HTML;
        } else if (path.endsWith(".ws")) {
            path = path.substring(0, path.length() - 3);
            requestType = RT_WS;
        } else if (path.endsWith(".wsdl")) {
            path = path.substring(0, path.length() - 5);
            requestType = RT_WSDL;
        } else if ("wsdl".equalsIgnoreCase(queryString)) {
            requestType = RT_WSDL;
        }
        return requestType;
    }

    /**
     * Runs on a pool thread after a base URI or WSDL host name change and re-checks every resource
     * of a fixed type and subtype outside the system web services path. Resources under the web
     * services path get an impact test and, when it returns true, a dependents check; other
     * resources have the data source of their parent container re-introspected, each resource on
     * its own read-write connection.
     */
    @SuppressWarnings({"RefusedBequest", "AnonymousInnerClass"})
    static class URLOrHostChangeImpactTestJob implements Runnable {

        @SuppressWarnings("ProhibitedExceptionDeclared")
        public void run() {
            SecurityContext securityContext = null;
            try {
                // Opens a security context for the job's own work; the outer finally hands the
                // returned context back to setContext when the job ends, even after a failure.
                securityContext = IdentityService.Provider.getInstance().beginContext(-1973);
                RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
                try {
                    List resources = repoConn.getResourcesByType((short) 10, (short) -124);
                    // initialize sets module before registering the config listener that starts
                    // this job, so module is non-null here; the job then waits until the module
                    // allows repository updates before opening any write connection.
                    if (!module.canUpdateRepository()) {
                        module.waitForAdminMode();
                    }
                    for (Iterator it = resources.iterator(); it.hasNext();) {
                        Resource r = (Resource) it.next();

                        Path p = r.getPath();
                        // Resources without a path and those under the system web services root
                        // are skipped.
                        if (p == null || p.startsWith(WsapiConstants.SYSTEM_WEBSERVICES_PATH)) {
                            continue;
                        }

                        RepositoryConnection repoWriteConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
                        try {
                            // The resource is reloaded by id on the write connection, so the
                            // impact test and dependents check work on that connection's copy
                            // rather than the read-only one.
                            r = repoWriteConn.getResource(r.getId());
                            if (r != null && ImpactApi.testImpact(repoWriteConn, r)
                                    && p.startsWith(WsapiConstants.WEBSERVICES_PATH)) {
                                ImpactApi.checkDependents(repoWriteConn, r);
                            } else if (!p.startsWith(WsapiConstants.WEBSERVICES_PATH)) {

                                // Re-introspection needs a session: when the thread has none, one
                                // is started for the thread's user and bound as the security
                                // context.
                                Session session = SessionTlv.getSessionInThread();
                                if (session == null) {
                                    User user = SessionTlv.getUserInThread(repoWriteConn);
                                    SessionManager sm = SessionManager.Provider.getInstance();
                                    session = sm.startSession(user, 4, -1, "localhost", -1, null, user.getPassword().getClearText());
                                    IdentityService identityService = IdentityService.Provider.getInstance();
                                    identityService.setContext(new ServerSecurityContext(session));
                                }

                                // The parent path is fetched as a type-8 container and its data
                                // source's re-introspection task runs in this thread on the same
                                // write connection.
                                Container dsContainer = (Container) repoWriteConn.getResource(r.getParent().getPath(), (short) 8);
                                DataSource dataSource = DataSourceManager.Provider.getInstance().getDataSource(dsContainer.getId(), repoWriteConn);
                                IntrospectResourcesTask task = dataSource.reintrospect();
                                task.setExternalRepositoryConnection(repoWriteConn);
                                task.run();
                            }
                            repoWriteConn.close(true);
                        } catch (RepositoryConcurrentModificationException ex) {
                            // ignore the exception as someone else handled it
                        } catch (Exception e) {
                            // Any other failure is logged for that resource and the loop goes on
                            // with the next one.
                            logger.log("Error regenerating WSDL for data service '" + p + "' after baseURL change.", e);
                        } finally {
                            // Any write connection still open, for example after an exception
                            // before close(true), is closed with false.
                            if (repoWriteConn != null && !repoWriteConn.isClosed()) {
                                repoWriteConn.close(false);
                            }
                        }
                    }
                } finally {
                    if (repoConn != null && !repoConn.isClosed()) {
                        repoConn.close(false);
                    }
                }
            } finally {
                if (securityContext != null) {
                    IdentityService.Provider.getInstance().setContext(securityContext);
                }
            }
        }
    }

    /**
     * Reacts only to the base URI and WSDL host name settings and hands the work to the thread
     * pool, so the thread delivering the configuration change does not run the repository scan.
     */
    @SuppressWarnings("RefusedBequest")
    static class BaseURLOrHostNameChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            String name = evt.getPropertyName();
            if ("/server/webservices/baseURI".equals(name) || "/server/config/net/wsdlhostname".equals(name)) {
                testImpactOfBaseURLOrHostNameChange();
            }
        }

        void testImpactOfBaseURLOrHostNameChange()  {
            ThreadPool.getInstance().runJob(new URLOrHostChangeImpactTestJob());
        }
    }

    /**
     * Keeps alternateURLs in step with port events and calls initSOAEngine when a JMS-bound port
     * is involved. Events are handled in two passes: code-4 events first, removing alternate URLs
     * from the before state, then code-1 and code-2 events adding them from the after state, so a
     * batch that takes a URL from one port and gives it to another ends with the new mapping.
     */
    static class PortChangeListener implements RepositoryChangeListener {

        /**
         * Set when a handled event concerns a JMS-bound data service port; initSOAEngine runs at
         * the end of the batch when it is set.
         */
        boolean changed = false;
        public void changeEvent(short[] events,
                                int[] ids,
                                RepositoryConnection before,
                                RepositoryConnection after,
                                AttributeList configAttributes)
        {
            for (int j = 0; j < events.length; j++) {
                short event = events[j];
                int id = ids[j];
                switch (event) {
                case 4:
                    // Code-4 events are read from the before connection; ports that are not data
                    // service ports are skipped in both passes.
                    WsPort beforeResource = (WsPort) before.getResource(id);
                    if (! beforeResource.isDataServicePort()) {
                        break;
                    }
                    if (((WsDataServicePort)beforeResource).getAlternateURL() != null) {
                        alternateURLs.remove(new Path(((WsDataServicePort)beforeResource).getAlternateURL()));
                    }
                    if (endpointChanged(beforeResource)) {
                        changed = true;
                    }
                    break;
                }
            }

            for (int j = 0; j < events.length; j++) {
                short event = events[j];
                int id = ids[j];
                switch (event) {
                case 1:
                    WsPort createdPort = (WsPort) after.getResource(id);
                    if (! createdPort.isDataServicePort()) {
                        break;
                    }
                    if (((WsDataServicePort)createdPort).getAlternateURL() != null) {
                        alternateURLs.put(new Path(((WsDataServicePort)createdPort).getAlternateURL()), createdPort.getPath());
                    }
                    if (endpointChanged(createdPort)) {
                        changed = true;
                    }
                    break;
                case 2:
                    WsPort updated = (WsPort) after.getResource(id);
                    if (! updated.isDataServicePort()) {
                        break;
                    }
                    // For code 2 the old alternate URL is removed before the new one is added, so
                    // an unchanged URL stays mapped and a changed one moves to its new key; the
                    // JMS test uses the before state of the port.
                    WsDataServicePort beforeResource = (WsDataServicePort)before.getResource(id);
                    if (beforeResource.getAlternateURL() != null) {
                        alternateURLs.remove(new Path(beforeResource.getAlternateURL()));
                    }
                    if (((WsDataServicePort)updated).getAlternateURL() != null) {
                        alternateURLs.put(new Path(((WsDataServicePort)updated).getAlternateURL()), updated.getPath());
                    }
                    if (endpointChanged(beforeResource)) {
                        changed = true;
                    }
                    break;
                }
            }

            // At most one initSOAEngine call per batch, however many JMS ports were involved.
            if (changed) {
                initSOAEngine();
            }

        }
        /**
         * Only JMS binding profiles count here; other ports only update the alternate URL map.
         */
        private boolean endpointChanged(WsPort port) {
            return isJMS(port);
        }

    }

    /**
     * Two binding profile URIs are treated as JMS; a null port or any other profile is not.
     */
    public static boolean isJMS(WsPort port) {
        return port != null && ("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS".equals(port.getBindingProfileType()) ||
                                "http://schemas.xmlsoap.org/soap/jms".equals(port.getBindingProfileType()));
    }

    /**
     * True only when Transport-Type is exactly jms, compared case-sensitively; a null map gives
     * false.
     */
    public static boolean isJMS(Map<String, String> properties) {
        return properties != null && REQUEST_PROPERTY_TRANSPORT_TYPE_JMS.equals(properties.get(REQUEST_PROPERTY_TRANSPORT_TYPE));
    }

    /**
     * Guarded by the SCADomain class lock in initSOAEngine; the version counter is volatile
     * because it is also read for logging outside that lock.
     */
    private static SCADomain soaEngine;
    private static volatile int soaEngineVersion = 0;
    /**
     * Closes and clears any current engine and bumps the version under the SCADomain class lock,
     * so calls from initialize and from the port listener do not interleave. A RuntimeException is
     * logged, with the target exception unwrapped when the cause is an InvocationTargetException,
     * and is not rethrown.
     */
    public static void initSOAEngine() {
        try {
            synchronized (SCADomain.class) {
                if (soaEngine != null) {
                    soaEngine.close();
                    soaEngine = null;
                    if (logger.isInfo()) {
                        logger.info("SOA Engine stopped - update(" + soaEngineVersion + ")");
                    }
                }
                soaEngineVersion++;
            }
            if (logger.isInfo()) {
                logger.info("SOA Engine initialized and started - update(" + soaEngineVersion + ')');
            }
        } catch (RuntimeException excp) {
            String message = null;
            if (excp.getCause() instanceof InvocationTargetException) {
                message = "Error starting SOA engine: " + ((InvocationTargetException) excp.getCause()).getTargetException();
            } else {
                message = "Error starting SOA engine: " + (excp.getCause() != null ? excp.getCause() : excp.getMessage());
            }
            logger.log(message);
            if (logger.isInfo()) {
                logger.info(message, excp);
            }
        }
    }

    public static FileOutputStream openRequestLog() throws IOException {
        // Opens the file in append mode under the configured log directory; each call returns a
        // new stream that the caller must close.
        String filename = NewConfig.getString("/server/config/files/logDirectory") + "/cs_server_ws_request.log";
        return new FileOutputStream(filename, true);
    }

    public static FileOutputStream openResponseLog() throws IOException {
        String filename = NewConfig.getString("/server/config/files/logDirectory") + "/cs_server_ws_response.log";
        return new FileOutputStream(filename, true);
    }

    /**
     * Extracts the basic auth indirect datasource credentials from the header
     * and stores them in the session.  The format of the extra headers:
     *   X-Authorization-Indirect: base64(dsName:user:password)
     * @param session
     * @param requestProperties
     */
    private static void processIndirectAuthorizations(Session session, Map<String, ?> requestProperties) {
        // Header names are matched ignoring case, and each value may hold several comma-separated
        // Base64 tokens. A token is skipped when blank, not valid Base64 or, once decoded with the
        // platform charset, split into fewer than three colon-separated sections.
        for (String key : requestProperties.keySet()) {
            if (REQUEST_PROPERTY_INDIRECT_AUTH.equalsIgnoreCase(key)) {
                String value = (String) requestProperties.get(key);
                if (value == null || value.trim().length() == 0) {
                    continue;
                }
                String[] authTokens = value.split(",");
                for (String dsAuth64 : authTokens) {
                    if (dsAuth64 == null || dsAuth64.trim().length() == 0) {
                        continue;
                    }
                    dsAuth64 = dsAuth64.trim();
                    if (!Base64.isValidBase64Encoding(dsAuth64)) {
                        continue;
                    }
                    String auth = new String(Base64.decode(dsAuth64));
                    // Sections after the third are joined back into the password, so ds1:bob:pa:ss
                    // stores password pa:ss for user bob on ds1. String.split drops trailing empty
                    // strings, so ds1:bob: gives two sections and is skipped, and an empty
                    // password cannot be sent this way.
                    String[] authSections = auth.split(":");
                    if (authSections.length >= 3) {
                        String dsName = authSections[0];
                        String userName = authSections[1];
                        String passwd = authSections[2];
                        if (authSections.length > 3) {
                            StringBuilder sb = new StringBuilder(passwd);
                            for (int i = 3; i < authSections.length; i++) {
                                sb.append(':').append(authSections[i]);
                            }
                            passwd = sb.toString();
                        }
                        session.setCredential(dsName, userName, passwd);
                    }
                }
            }
        }
    }


}
