/*
 * Answers each request on the declared port by returning the incoming XML payload as the response,
 * so the service echoes whatever it receives.
 */
package com.telrator.server.services;

import javax.annotation.Resource;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.ws.Provider;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.handler.MessageContext;

/**
 * Provider-based web service that returns the request payload unchanged.
 */
@WebServiceProvider(
        portName="AddNumbersPort", 
        serviceName="AddNumbersService",
        targetNamespace="http://duke.example.org"
    )
public class AddNumbersImpl implements Provider<Source> {
    
    /**
     * Filled in by the container; invoke dereferences it, so calling invoke outside the container
     * throws NullPointerException.
     */
    @Resource
    public WebServiceContext wsContext; // Instance vars are injected
    
    /**
     * The runtime needs a public no-argument constructor to create the provider.
     */
    public AddNumbersImpl() {}
    
    @Override
    public Source invoke(Source source) {
        MessageContext requestMessageContext = wsContext.getMessageContext();
        
        // Get the WSDL operation name
        QName operationName = (QName) requestMessageContext.get(MessageContext.WSDL_OPERATION);
                        
        // The reply payload is the same Source object that arrived as the request.
        return source;
    }
}
