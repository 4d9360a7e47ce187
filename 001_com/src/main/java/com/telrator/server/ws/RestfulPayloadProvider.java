/*
 * JAX-WS provider for Source payloads with RestfulDispatcher; bare @ServiceMode means payload
 * mode.
 */
package com.telrator.server.ws;

import javax.xml.transform.Source;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceProvider;

@ServiceMode
@WebServiceProvider
class RestfulPayloadProvider extends WSProvider<Source, RestfulDispatcher> {
}
