package com.telrator.server.ws.jettyserver;

import com.sun.net.httpserver.HttpPrincipal;

/**
 * Lets callers attach an HttpPrincipal to an exchange, whatever its concrete type.
 */
public interface CISJettyExchangeCommon {

    /**
     * Sets the principal of whoever is sending this request.
     */
    public void setPrincipal(HttpPrincipal principal);
    
}
