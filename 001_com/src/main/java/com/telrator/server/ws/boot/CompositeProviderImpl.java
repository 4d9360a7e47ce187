package com.telrator.server.ws.boot;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.spi.ProviderImpl;

import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceFeature;

/**
 * The JAX-WS provider of the server (named in META-INF/services/javax.xml.ws.spi.Provider): its
 * endpoints are CompositeEndpointImpl; all else is the stock provider's.
 */
public class CompositeProviderImpl extends ProviderImpl {

    @Override
    public Endpoint createEndpoint(String bindingId, Object implementor) {
        return createEndpoint(bindingId, implementor, new WebServiceFeature[0]);
    }

    @Override
    public Endpoint createEndpoint(String bindingId, Object implementor, WebServiceFeature... features) {
        BindingID id = bindingId != null ? BindingID.parse(bindingId) : BindingID.parse(implementor.getClass());
        return new CompositeEndpointImpl(id, implementor, features);
    }
}
