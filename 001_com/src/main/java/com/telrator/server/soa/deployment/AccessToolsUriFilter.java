/*
 * Blocks a fixed set of REST and deploy paths for callers who lack effective right 1 from the
 * shared AuthorizationManager. doFilter rebuilds the decoded path from context path, servlet path
 * and path info, and strips trailing slashes. On a match without the right, it answers 403 through
 * AuthenticationFilter.sendError; otherwise it passes the request on.
 */
package com.telrator.server.soa.deployment;

import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlException;

import java.io.IOException;
import java.util.HashSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filters out requests to certain restricted REST HTTP URIs.
 */
public class AccessToolsUriFilter implements Filter {

  /**
   * Paths are matched exactly, so a deeper path such as "/rest/resources/projects/x" is not
   * restricted.
   */
  static HashSet<String> restrictedURIs = new HashSet<String>();
  static {
    restrictedURIs.add("/rest/resources/projects");
    restrictedURIs.add("/rest/resources/projects/details");
    restrictedURIs.add("/rest/resources/children");
    restrictedURIs.add("/rest/reference/wsdl");
    restrictedURIs.add("/rest/resources/getpipelineprocedures");
    restrictedURIs.add("/eclipse/deploy");
  }

  @Override
  public void destroy() {
  }

  @Override
  public void init(final FilterConfig cfg) throws ServletException {
  }

  @Override
  public void doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain chain)
          throws IOException, ServletException {
    // With a null request or response, the chain is not called and nothing is written.
    if (req == null || resp == null) {
      return;
    }

    HttpServletRequest servletRequest = (HttpServletRequest) req;
    HttpServletResponse servletResponse = (HttpServletResponse) resp;

    // Matches the decoded path with its context path, without path parameters or trailing
    // slashes.
    String path = servletRequest.getContextPath() + servletRequest.getServletPath();
    if (servletRequest.getPathInfo() != null) {
      path += servletRequest.getPathInfo();
    }
    // The length check keeps a lone "/"; "/eclipse/deploy//" trims to "/eclipse/deploy" and then
    // matches.
    while (path.length() > 1 && path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    if (restrictedURIs.contains(path)) {
      final AuthorizationManager auth = AuthorizationManager.Provider.getInstance();
      if (!auth.hasEffectiveRight(1)) {
        try {
          AuthenticationFilter.sendError(servletResponse, HttpServletResponse.SC_FORBIDDEN,
                  "ACCESS TOOLS permissions required to complete this operation. "
                          + "Please see your administrator for assistance.");
        } catch (final XmlException e) {
          // doFilter may throw only IOException or ServletException, so the XML writer failure is
          // wrapped.
          throw new IOException(e);
        }
        // Returning here skips the chain, so the restricted resource never runs.
        return;
      }
    }

    // pass along for processing if not restricted
    chain.doFilter(servletRequest, servletResponse);

  }
}
