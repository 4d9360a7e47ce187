/*
 * Produces HTTP Negotiate (SPNEGO) authorization headers for the commons HTTP client from a JGSS
 * context aimed at the HTTP service of the request's host. The client hands each server challenge
 * to processChallenge, which keeps the decoded token, and then calls authenticate, which creates
 * the context on first use and feeds it that token. The context, the last token and the completion
 * flag are the state the two calls share, kept for one connection.
 */
package com.telrator.common.security.authentication.kerberos;

import java.util.Base64;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The HTTP "Negotiate" (SPNEGO) scheme of the HTTP client: the token for the server's
 * HTTP@host service comes from a GSS context with the caller's Kerberos credentials.
 */
public class NegotiateScheme implements AuthScheme {

  private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

  private GSSContext context;
  private byte[] challengeToken;
  private boolean complete;

  public void processChallenge(String challenge) throws MalformedChallengeException {
    String c = challenge == null ? "" : challenge.trim();
    if (!c.regionMatches(true, 0, "Negotiate", 0, 9))
      throw new MalformedChallengeException("Not a Negotiate challenge: " + challenge);
    String token = c.substring(9).trim();
    // A bare "Negotiate" carries no token and leaves challengeToken null, which authenticate turns
    // into an empty input token to start the exchange.
    challengeToken = token.length() == 0 ? null : Base64.getDecoder().decode(token);
    // Completion is recognised only when the server sends a token after an earlier initSecContext
    // has already left the context established.
    if (challengeToken != null && context != null && context.isEstablished())
      complete = true;
  }

  public String getSchemeName() {
    return "negotiate";
  }

  public String getParameter(String name) {
    return null;
  }

  public String getRealm() {
    return null;
  }

  public String getID() {
    return "negotiate";
  }

  public boolean isConnectionBased() {
    return true;
  }

  public boolean isComplete() {
    return complete;
  }

  /** The scheme needs the request's host; use authenticate(Credentials, HttpMethod). */
  public String authenticate(Credentials credentials, String method, String uri) throws AuthenticationException {
    throw new AuthenticationException("Negotiate needs the HTTP method to find the host");
  }

  public String authenticate(Credentials credentials, HttpMethod method) throws AuthenticationException {
    try {
      if (context == null) {
        GSSManager manager = GSSManager.getInstance();
        String host = method.getURI().getHost();
        GSSName server = manager.createName("HTTP@" + host, GSSName.NT_HOSTBASED_SERVICE);
        // The context is built once per scheme instance and reused, so later calls continue the
        // same exchange.
        context = manager.createContext(server, new Oid(SPNEGO_OID), null, GSSContext.DEFAULT_LIFETIME);
        context.requestMutualAuth(true);
        context.requestCredDeleg(true);
      }
      byte[] in = challengeToken == null ? new byte[0] : challengeToken;
      byte[] token = context.initSecContext(in, 0, in.length);
      // A null output from initSecContext still yields a header: "Negotiate " with an empty Base64
      // value.
      return "Negotiate " + Base64.getEncoder().encodeToString(token == null ? new byte[0] : token);
    } catch (GSSException | URIException e) {
      throw new AuthenticationException(e.getMessage(), e);
    }
  }
}
