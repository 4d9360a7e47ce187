/*
 * Applies a port binding's settings to a JAX-WS Endpoint; WSFactory picks the SOAP or RESTful
 * implementation.
 */
package com.telrator.server.ws;

import com.telrator.common.ws.binding.WSPortBinding;

import javax.xml.ws.Endpoint;

public interface WSEndpointConfigurator<PB extends WSPortBinding> {
    public void configureEndpoint(PB portBinding, Endpoint endpoint);
}
