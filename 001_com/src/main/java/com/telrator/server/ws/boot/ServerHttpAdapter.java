package com.telrator.server.ws.boot;

import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.transport.http.HttpAdapter;

/**
 * The HTTP adapter of one endpoint published by the server, created by its ServerHttpAdapterList.
 */
public class ServerHttpAdapter extends HttpAdapter {

    private final String name;

    public ServerHttpAdapter(String name, String urlPattern, WSEndpoint<?> endpoint, ServerHttpAdapterList owner) {
        super(endpoint, owner, urlPattern);
        this.name = name;
    }

    public String toString() {
        return name + " " + urlPattern;
    }
}
