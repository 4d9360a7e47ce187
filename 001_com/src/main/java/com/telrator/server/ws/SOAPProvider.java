package com.telrator.server.ws;

import javax.jws.HandlerChain;
import javax.xml.transform.Source;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceProvider;

/**
 * This is the endpoint for the SOAP based web service framework.
 */
@ServiceMode(value=Service.Mode.MESSAGE)
@WebServiceProvider
@HandlerChain(file="META-INF/handlers.xml")
class SOAPProvider  extends WSProvider<Source, SOAPDispatcher>{
}
