package com.telrator.server.soa.deployment;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.security.UserInfo;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.WsAuthenticator;
import com.telrator.server.security.http.HttpSecurityException;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionTlv;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.server.soa.runtime.core.ParsedSOAPDocument;
import com.telrator.server.wsapi.WsapiResources;
import com.telrator.server.wsapi.WsapiServletRequest;
import com.telrator.server.wsapi.WsapiServletResponse;
import com.telrator.xml.XmlException;
import com.telrator.xml.html.HtmlConstants;
import com.telrator.xml.stream.StreamWriter;

import java.io.IOException;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

/**
 * Filters for authentication information.
 */
public class AuthenticationFilter implements Filter, HtmlConstants {
  private static final Logger logger = Logger.getLogger(AuthenticationFilter.class);

  private ServletContext context;

  @Override
  public void destroy() {
  }

  @Override
  public void init(final FilterConfig filterConfig) throws ServletException {
    context = filterConfig.getServletContext();
  }

  @Override
  public void doFilter(final ServletRequest req,
                       final ServletResponse resp,
                       final FilterChain chain)
          throws IOException, ServletException {

    HttpServletRequest servletRequest = (HttpServletRequest) req;
    HttpServletResponse servletResponse = (HttpServletResponse) resp;

    // pass along for processing if no authentication is needed
    if (byPassAuthentication(servletRequest)) {
      try {
        chain.doFilter(servletRequest, servletResponse);
      } catch (final Exception e) {
        try {
          sendError(servletResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        } catch (final XmlException e1) {
          logger.log(e1.getMessage());
        }
      } finally {
        cleanupSession();
      }
      return;
    }

    WsapiServletRequest wsapiRequest = null;
    WsapiServletResponse wsapiResponse = null;

    try {
      wsapiRequest = new WsapiServletRequest(servletRequest);
      wsapiResponse = new WsapiServletResponse(servletResponse);
      // The response wrapper needs the request before either is passed to the authenticator.
      wsapiResponse.setServletRequest(wsapiRequest);

      // Authenticate the request. If it passes, then forward to the next filter.
      if (authenticate(wsapiRequest, wsapiResponse)) {
        chain.doFilter(wsapiRequest, wsapiResponse);
      }
    } catch (final HttpSecurityException hse) {
      if (hse.isSoapFault()) {
        // For a SOAP fault, the status is taken from the exception and set before the fault body
        // is written.
        servletResponse.setStatus(hse.getHttpStatusCode());
        sendSoapFault(servletResponse, hse.getMessage());
        return;
      }

      try {
        sendError(servletResponse, hse.getHttpStatusCode(), hse.getMessage());
      } catch (final XmlException e) {
        logger.log(e.getMessage());
      }
    } catch (final Exception e) {
      // The /sca context gets a SOAP fault, not an HTML error page.
      if ("/sca".equals(getCisContextPath(servletRequest))) {
        sendSoapFault(servletResponse, e);
      } else {
        try {
          sendError(servletResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        } catch (final XmlException e1) {
          logger.log(e1.getMessage());
        }
      }
    } finally {
      cleanupSession();
    }

  }

  /**
   * Returns true if the request needs no authentication.
   *
   * @param servletRequest HTTP servlet request.
   * @return true if authentication is bypassed, false otherwise.
   */
  protected boolean byPassAuthentication(final HttpServletRequest servletRequest) {
    final String requestUri = removePathParameters(servletRequest.getRequestURI());
    final String method = servletRequest.getMethod();
    final boolean isRead = "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method);
    // Suffix matches allow any HTTP method. Because && binds tighter than ||, the two query-string
    // checks apply only to GET and HEAD. "wsdl" is matched case-insensitively, but "xsd=" is a
    // case-sensitive prefix.
    return requestUri.endsWith(".composite")
            || requestUri.endsWith(".xsd")
            || requestUri.endsWith(".wsdl")
            || requestUri.endsWith(".html")
            || requestUri.endsWith(".htm")
            || requestUri.endsWith(".jsp")
            || isRead && "wsdl".equalsIgnoreCase(servletRequest.getQueryString())
            || isRead && servletRequest.getQueryString() != null
            && servletRequest.getQueryString().startsWith("xsd=");
  }

  /**
   * Removes path parameters (";name=value" parts) from each segment of a request URI.
   *
   * @param uri The request URI, may be null.
   * @return The URI without path parameters, never null.
   */
  private static String removePathParameters(final String uri) {
    if (uri == null) {
      return "";
    }
    final StringBuilder sb = new StringBuilder(uri.length());
    boolean inParam = false;
    for (int i = 0; i < uri.length(); i++) {
      final char c = uri.charAt(i);
      if (c == '/') {
        inParam = false;
      } else if (c == ';') {
        inParam = true;
      }
      if (!inParam) {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Tries to authenticate the request according to the authorization scheme.
   *
   * @param req HTTP request handler.
   * @param resp HTTP response handler.
   * @return True if the request validated successfully, false if it did not.
   * @throws Exception
   */
  protected boolean authenticate(final WsapiServletRequest req,
                                 final WsapiServletResponse resp)
          throws Exception {
    RepositoryConnection repoConn = null;
    AuthenticatorContext ctx = null;
    try {
      RepositoryManager repositoryManager = RepositoryManager.Provider.getInstance();
      // The connection is closed and detached from the context on every exit in the finally block.
      repoConn = repositoryManager.getReadOnlyConnection();

      if (logger.isDebug()) {
        logger.debug("[" + Thread.currentThread().hashCode() + "] Retrieving authenticator.");
      }

      // Create an authenticator.
      final String contextPath = getCisContextPath(req);
      final WsAuthenticator authenticator = WsAuthenticator.getInstance(repoConn, contextPath,
              getWsPath(req, contextPath), req.getQueryString());
      ctx = authenticator.getContext();

      // If the authenticator was not paused-and-resumed, then seed it with basic properties
      // from the request.
      if (!authenticator.isResumption()) {
        if (logger.isDebug()) {
          logger.debug(
                  "[" + Thread.currentThread().hashCode() + "] Initiating authentication (" + System.identityHashCode(ctx)
                  + ")");
        }
        // Set properties that can be derived from the HTTP header.
        setAuthenticationProperties(authenticator, req);

        // Set certificates path in context.
        ctx.setSubject(CisSessionHelper.setPreSessionCertificates((X509Certificate[]) req.getAttribute(
                "javax.servlet.request.X509Certificate")));
      } else {
        if (logger.isDebug()) {
          logger.debug(
                  "[" + Thread.currentThread().hashCode() + "] Resuming authentication (" + System.identityHashCode(ctx)
                  + ")");
        }

      }

      // Make the authenticator ready for the authentication.
      ctx.setRepositoryConnection(repoConn);

      // Here's where the real work is done. If the authenticator has no status after calling authenticate(),
      // then it's because no credentials were presented and we should prompt the client with authentication
      // options.
      authenticator.authenticate(req);
      // A null status means no credentials were presented. The client gets the scheme challenges,
      // and the method returns false.
      if (ctx.getStatus() == null) {
        if (logger.isDebug()) {
          logger.debug("["
                  + +Thread.currentThread().hashCode()
                  + "] No credentials presented; sending token authentication options.");
        }

        sendChallenge(resp, authenticator.getAuthSchemeChallenges(getCisContextPath(req)), ctx.getErrorMessage());
      } else {
        switch (ctx.getStatus()) {

          // Authentication deferred; let the request pass.
          case AUTH_DEFERRED:
            // Passes the request without setting UserInfo or the identity service context.
            return true;

          case AUTH_SESSION:
            if (logger.isDebug()) {
              logger.debug("[" + Thread.currentThread().hashCode() + "] Session established or resumed.");
            }
            final Session session = ctx.getSession();

            // If the authenticator returned a token, set the authorization header.
            final String reusableToken = ctx.getAuthToken();
            if (reusableToken != null) {
              // The reusable token is kept on the session's channel properties under
              // "authorization".
              session.getChannelProperties().put("authorization", reusableToken);
            }

            req.setAttribute(UserInfo.class.getName(),
                    new UserInfo(session.getUserName(), session.getDomainName(),
                            session.getSessionPassword(), session.getUserId()));
            IdentityService.Provider.getInstance().setContext(new ServerSecurityContext(session));

            return true;

          case AUTH_CHALLENGE:
            // This means an authentication failure occurred and a challenge must be provided.
            final String challengeText = authenticator.getChallengeText();

            if (challengeText == null) {
              if (logger.isDebug()) {
                logger.debug("["
                        + +Thread.currentThread().hashCode()
                        + "] Authentication failed; prompting with remaining methods.");
              }

              // No challenge text returned, so send a basic challenge with one request header
              // for each authorization scheme.
              sendChallenge(resp, authenticator.getAuthSchemeChallenges(getCisContextPath(req)),
                      ctx.getErrorMessage());

            } else {
              if (logger.isDebug()) {
                logger.debug("[" + +Thread.currentThread().hashCode()
                        + "] Client response required; sending challenge: " + challengeText);
              }

              sendChallenge(resp, challengeText, ctx.getErrorMessage());
            }

            // If there was no 'Authorization' header present, the authenticator is finished.
            if (req.getHeader("Authorization") == null) {
              authenticator.cleanUp();
            }
            break;

          default:
            final String err = ctx.getErrorMessage();
            // Failures are logged at normal level only when an error message exists; otherwise
            // they are logged at debug level only.
            if (err == null && logger.isDebug()) {
              logger.debug("[" + +Thread.currentThread().hashCode() + "] Authorization failed.");
            } else if (err != null) {
              logger.log("[" + +Thread.currentThread().hashCode() + "] Authorization failed: " + err);
            }

            // check to see if the authenticator is wanting a fault to be returned to the caller
            if (authenticator.hasSoapFault()) {
              resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
              sendSoapFault(resp, ctx.getErrorMessage());
            } else {
              sendUnauthorized(resp, ctx.getErrorMessage());
            }
            break;
        }
      }
    } finally {
      // close the connection and force a rollback
      if (repoConn != null) {
        // The connection is detached from the context so that a resumed authenticator does not
        // hold this closed connection.
        repoConn.close(!repoConn.isReadOnly());
      }
      if (ctx != null) {
        ctx.setRepositoryConnection(null);
      }

    }

    return false;
  }

  /**
   * Returns the prefix of the request URI; i.e., the context name (like "soap11", "json", etc.).
   *
   * @param req HTTP servlet request.
   * @return null or the first part of the URL.
   */
  protected static String getCisContextPath(final HttpServletRequest req) {
    String contextPath = req.getContextPath();

    try {
      if (contextPath == null) {
        final URI uri = new URI(req.getRequestURI());
        final Path path = new Path(uri.getPath());
        final String firstPart = path.getPart(0).toString();
        if ("soap11".equals(firstPart) || "soap12".equals(firstPart) || "json".equals(firstPart)
                || "xml".equals(firstPart)) {
          contextPath = "/" + firstPart;
        }
      }
    } catch (final Exception e) {
      // do nothing
    }

    return contextPath;
  }

  /**
   * Constructs the request-specific portion of the URI. For example, given "/compositews/xml/lib",
   * returns "/lib".
   *
   * @param req HTTP servlet request.
   * @param contextPath HTTP servlet context path.
   * @return A URI.
   */
  protected static String getWsPath(final WsapiServletRequest req, final String contextPath) {
    final String requestUri = req.getRequestURI();

    // The trailing "/" keeps "/jsonx/a" from being cut by "/json". A null contextPath makes the
    // prefix "null/", which normally leaves the URI whole.
    if (requestUri.startsWith(contextPath + "/")) {
      return requestUri.substring(contextPath.length(), requestUri.length());
    }

    return requestUri;
  }

  /**
   * Sends a challenge response to the request using the given challenges and error text.
   * This version of the method is typically used when the challenge text is an HTTP Authorization
   * response header.
   *
   * @param resp HTTP servlet response.
   * @param challenges
   * @param errorText The text describing the error, may be null.
   * @throws XmlException
   * @throws IOException
   */
  protected void sendChallenge(final WsapiServletResponse resp, final List<String> challenges,
                               final String errorText) throws XmlException, IOException {
    if (challenges != null) {
      // Adds one WWW-Authenticate header per scheme. A null list sends a bare 401.
      for (String challenge : challenges) {
        resp.addHeader("WWW-Authenticate", challenge);
      }
    }
    sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, errorText);
  }

  /**
   * Sends a challenge response to the request using the given challenge text and error text.
   * This version of the method is typically used when the challenge text contains a client response
   * document.
   *
   * @param resp HTTP servlet response.
   * @param challengeText The HTTP header to return in the response.
   * @param errorText The text describing the error, may be null.
   * @throws XmlException
   * @throws IOException
   */
  protected void sendChallenge(final WsapiServletResponse resp, final String challengeText,
                               final String errorText) throws XmlException, IOException {
    if (challengeText != null) {
      resp.addHeader("WWW-Authenticate", challengeText);
    }
    sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, errorText);
  }

  /**
   * Sends an unauthorized response to the request.
   *
   * @param resp HTTP servlet response.
   * @param errorText The text describing the error, may be null.
   * @throws XmlException
   * @throws IOException
   */
  protected void sendUnauthorized(final WsapiServletResponse resp, final String errorText)
          throws XmlException, IOException {
    sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, errorText);
  }

  /**
   * Constructs an authentication property map for the authenticator to use. In addition to common
   * HTTP headers, it includes the property "clientType" with a string value.
   *
   * @param auth
   * @param req HTTP servlet request.
   */
  protected void setAuthenticationProperties(final WsAuthenticator auth, final WsapiServletRequest req) {
    final HashMap<String, Object> props = new HashMap<String, Object>();

    // Set properties as appropriate
    props.put("Content-Type", "text/xml");
    props.put("Transport-Type", "http");
    props.put("Method", req.getMethod());

    // Headers are added after the defaults, so a request header with the same name replaces the
    // default value, such as Content-Type. Only the first value of each header is kept.
    Enumeration<String> e = req.getHeaderNames();

    while (e.hasMoreElements()) {
      final String propName = e.nextElement();
      props.put(propName, req.getHeader(propName));
    }

    // get the name of host for better error messages handling authentication
    String clientHostName = req.getHeader("Via");
    if (clientHostName == null || clientHostName.trim().length() < 1) {
      clientHostName = req.getRemoteHost();
    } else {
      // Keeps the text after the first space. For example, "1.1 proxyhost" gives "proxyhost". A
      // value without a space has indexOf -1, so the substring starts at 0 and the whole value is
      // kept.
      clientHostName = clientHostName.substring(clientHostName.indexOf(" ") + 1, clientHostName.length());
    }

    if (clientHostName != null && clientHostName.trim().length() > 0) {
      props.put("RemoteHost", clientHostName);
      props.put("hostName", clientHostName);
    }

    props.put("clientType", Session.CLIENT_TYPES[2]);
    props.put("CompositeLicenseToken", req.getHeader("CompositeLicenseToken"));

    // client IP address
    props.put("ipAddress", req.getRemoteAddr());

    // If SOAP header-based authentication is allowed, give the authenticator the SOAP document.
    if (auth.allowSoapAuth()) {
      final ParsedSOAPDocument soapDocument = auth.parseSoapDoc(req);
      if (soapDocument != null) {
        // Store the parse results in the HTTP request handler.
        req.setAttribute("soap-document", soapDocument);

        // Extract the header elements and pass them to the authenticator .
        if (soapDocument.getHeaders() != null) {
          for (final Map.Entry<QName, OMElement> entry : soapDocument.getHeaders().entrySet()) {
            // SOAP header keys come from QName.toString() and are put last, so they overwrite any
            // earlier property with the same string.
            props.put(entry.getKey().toString(), entry.getValue());
          }
        }

        // Pass the SOAP envelope along.
        if (soapDocument.getEnvelope() != null) {
          // The parsed document and the envelope are stored as request attributes for later stages
          // to read.
          req.setAttribute("soap-envelope", soapDocument.getEnvelope());
        }
      }
    }

    auth.getContext().setAuthProperties(props);
  }

  /**
   * Performs cleanup of this thread and its associated session.
   */
  protected void cleanupSession() {
    // Clean up.
    final Session session = SessionTlv.getSessionInThread();
    if (session != null && !(session.isClosed())
            && (session.getMode() == Session.MODE_AUTO_CLOSE)) {
      session.close(Session.REASON_CLOSED);
    }
    // Reset the identity service class's context.
    IdentityService.Provider.getInstance().clearCurrentContext();
  }

  /**
   * Sends a SOAP Fault from an exception to the default servlet response.
   *
   * @param servletResponse HTTP servlet response.
   * @param e The exception with details about the failure.
   */
  private void sendSoapFault(final HttpServletResponse servletResponse, final Exception e) {
    String message = null;
    Throwable err = null;

    // When a cause exists, only its message is used, even if that message is null, which then
    // yields an empty detail element.
    if (e.getCause() != null) {
      err = e.getCause();
    } else {
      err = e;
    }

    if (err.getMessage() != null) {
      message = err.getMessage();
    }
    sendSoapFault(servletResponse, message);
  }

  /**
   * Sends a SOAP Fault with a string message to the default servlet response.
   *
   * @param servletResponse HTTP servlet response.
   * @param message The detailed message describing the failure.
   */
  private void sendSoapFault(final HttpServletResponse servletResponse, final String message) {
    try {
      // The content type is set before the writer is obtained. Any failure is printed and
      // swallowed, so callers never see an exception.
      servletResponse.setHeader("Content-Type", "application/xml");
      final StreamWriter xw = new StreamWriter(servletResponse.getWriter(),
              servletResponse.getCharacterEncoding(), true, "1.0");

      xw.writeStartElement("Envelope", "http://schemas.xmlsoap.org/soap/envelope/");
      xw.writeStartElement("Body", "http://schemas.xmlsoap.org/soap/envelope/");
      xw.writeStartElement("Fault", "http://schemas.xmlsoap.org/soap/envelope/");
      xw.writeElement("faultcode", null,
              xw.getPrefixedName("Server", "http://schemas.xmlsoap.org/soap/envelope/"));

      String description = "";
      StringBuffer buf = new StringBuffer("Authentication failure. ");
      description = buf.toString();

      if (description == null) {
        xw.writeEmptyElement("faultstring", null);
      } else {
        xw.writeElement("faultstring", null, description);
      }

      // A null or blank message produces an empty detail element.
      if (message == null || message.trim().length() == 0) {
        xw.writeEmptyElement("detail", null);
      } else {
        xw.writeElement("detail", null, message);
      }
      xw.writeEndElement("Fault", "http://schemas.xmlsoap.org/soap/envelope/");
      xw.writeEndElement("Body", "http://schemas.xmlsoap.org/soap/envelope/");
      xw.writeEndElement("Envelope", "http://schemas.xmlsoap.org/soap/envelope/");
      xw.flush();
    } catch (final Exception e1) {
      e1.printStackTrace();
    }
  }

  /**
   * Sends an HTTP error and descriptive text back to the response.
   *
   * @param resp HTTP servlet response.
   * @param code The HTTP status code to send.
   * @param text The text describing the error, may be null.
   * @throws IOException
   */
  public static void sendError(final HttpServletResponse resp, final int code, final String text)
          throws IOException, XmlException {
    // Status and content type are set before the writer is obtained.
    resp.setStatus(code);
    resp.setHeader("Content-Type", "text/html");
    StreamWriter xw = new StreamWriter(resp.getWriter(), resp.getCharacterEncoding(), true, "1.0");
    xw.setValidateElementTags(false);
    try {
      // The XML declaration is written only while the response is not yet committed.
      if (!resp.isCommitted()) {
        xw.writeXmlDeclaration();
      }
      xw.writeStartElement("html");
      xw.writeEmptyElement("head");
      xw.writeStartElement("body");
      xw.writeAttribute("style",
              "font-family: sans-serif; color: #990000; margin-top: 5px; margin-bottom: 5px; text-align: center");

      xw.writeStartElement("div");
      xw.writeCharacters("CISCO INFORMATION SERVER");
      xw.writeAttribute("style", "border-style: groove;");
      xw.writeEmptyElement("hr");
      xw.writeEndElement("div");

      xw.writeAttribute("style", "font-family: sans-serif;");
      xw.writeStartElement("div");
      xw.writeStartElement("b");
      xw.writeCharacters("Error: ");
      xw.writeEndElement("b");
      xw.writeCharacters(Integer.toString(code));

      ResourceBundle rb = WsapiResources.getBundle();
      // The key is "HTTP_" plus the code; for 401 it is "HTTP_401". ResourceBundle.getString
      // throws MissingResourceException for an absent key, and that exception reaches the caller.
      if (code != 0) {
        String httpMsg = rb.getString("HTTP_" + code);
        if (httpMsg != null) {
          xw.writeCharacters(" " + httpMsg);
        }
      }
      xw.writeEndElement("div");

      xw.writeAttribute("style", "font-family: sans-serif;");
      xw.writeStartElement("div");
      xw.writeStartElement("b");
      xw.writeCharacters("Description: ");
      xw.writeEndElement("b");

      if (text == null) {
        xw.writeCharacters("No description available.");
      } else {
        xw.writeCharacters(text);
      }
      xw.writeEndElement("div");
      xw.writeEndElement("body");
      xw.writeEndElement("html");
      xw.flush();
    } catch (final XmlException e) {
      throw e;
    }
  }

}
