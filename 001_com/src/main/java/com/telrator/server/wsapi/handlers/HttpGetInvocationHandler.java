/*
 * Handler for HTTP GET invocations against a port's resource. It takes the same request, response,
 * session and transaction context as the other handlers, but its execute writes no response.
 */
package com.telrator.server.wsapi.handlers;

import com.telrator.server.repository.Resource;
import com.telrator.server.repository.WsPort;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;
import com.telrator.server.wsapi.WsapiHandler;
import com.telrator.server.wsapi.WsapiServletRequest;
import com.telrator.server.wsapi.WsapiServletResponse;

import java.io.IOException;

/**
 * Note: No code yet in place to support GET invocations.
 */
public class HttpGetInvocationHandler extends WsapiHandler {

  /**
   * The port and resource arguments are accepted but not stored; only the four common arguments
   * reach the base class.
   */
  public HttpGetInvocationHandler(WsapiServletRequest request,
                                  WsapiServletResponse response,
                                  Session session,
                                  TransactionContext tcontext,
                                  WsPort port,
                                  Resource resource) {
    super(request, response, session, tcontext);
  }

  /**
   * The body is empty, so no content type, status or output is set on the response here.
   */
  @Override
  public void execute() throws IOException {
  }


}
