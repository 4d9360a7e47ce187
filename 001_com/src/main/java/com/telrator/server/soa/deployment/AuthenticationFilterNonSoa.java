/*
 * Requires authentication for every request, including the document and WSDL paths the parent lets
 * through.
 */
package com.telrator.server.soa.deployment;

import javax.servlet.http.HttpServletRequest;

public class AuthenticationFilterNonSoa extends AuthenticationFilter {

  @Override
  protected boolean byPassAuthentication(final HttpServletRequest servletRequest) {
    // never bypass authentication
    return false;
  }
}
