/*
 * Supplies the JAX-WS HTTP adapter list with ServerHttpAdapter instances, each built from its
 * name, URL pattern and endpoint plus a reference back to this list.
 */
package com.telrator.server.ws.boot;

import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.transport.http.HttpAdapterList;

/**
 * Specialization of {@link com.sun.xml.ws.transport.http.HttpAdapterList}
 * that creates {@link ServerHttpAdapter} instances.
 *
 */
public class ServerHttpAdapterList extends HttpAdapterList<ServerHttpAdapter> {

    @Override
    protected ServerHttpAdapter createHttpAdapter(String name, String urlPattern, WSEndpoint<?> endpoint) {
        return new ServerHttpAdapter(name,urlPattern,endpoint,this);
    }
}
