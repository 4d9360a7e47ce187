package com.telrator.server.ws;

import com.telrator.common.ws.binding.rest.RestfulPortBinding;

import javax.xml.ws.Endpoint;

/**
 * Implementation of <code>WSEndpointConfigurator.java</code> for the 
 * restful-binding. It currently does nothing.
 */
class RestfulEndpointConfigurator implements WSEndpointConfigurator<RestfulPortBinding> {

	@Override
	public void configureEndpoint(RestfulPortBinding portBinding, Endpoint endpoint) {
		// for now this method does nothing.
	}

}
