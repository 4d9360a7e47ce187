/*
 * Sets the WSDL port and service QNames on a JAX-WS endpoint from the port binding's target
 * namespace and names. It also enables MTOM when the binding asks for it.
 */
package com.telrator.server.ws;

import com.telrator.common.ws.binding.soap.SOAPPortBinding;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.soap.SOAPBinding;

/**
 * SOAP specific configuration of JAX-WS endpoint.
 */
class SOAPEndpointConfigurator implements WSEndpointConfigurator<SOAPPortBinding> {

    @Override
    public void configureEndpoint(SOAPPortBinding portBinding, Endpoint endpoint) {

        String targetNamespace = portBinding.getTargetNamespace();

        Map<String, Object> properties = endpoint.getProperties();
        properties.put(Endpoint.WSDL_PORT, new QName(targetNamespace, portBinding.getPortName()));
        properties.put(Endpoint.WSDL_SERVICE, new QName(targetNamespace, portBinding.getServiceName()));
        endpoint.setProperties(properties);

        // The cast requires a SOAP binding on the endpoint. MTOM is only ever switched on here,
        // never off.
        if (portBinding.isEnableMTOM()) {
            ((SOAPBinding) endpoint.getBinding()).setMTOMEnabled(true);
        }
    }

}
