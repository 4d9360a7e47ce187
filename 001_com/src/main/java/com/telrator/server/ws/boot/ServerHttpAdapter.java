package com.telrator.server.ws.boot;

import com.telrator.server.ws.MessageListener;
import com.telrator.server.ws.json.JsonBindingID;
import com.sun.xml.ws.api.server.BoundEndpoint;
import com.sun.xml.ws.api.server.Module;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.transport.http.HttpAdapter;
import com.sun.xml.ws.transport.http.WSHTTPConnection;

import java.io.IOException;
import java.net.URI;

/**
 * The HTTP adapter of one endpoint published by the server, created by its ServerHttpAdapterList.
 */
public class ServerHttpAdapter extends HttpAdapter implements BoundEndpoint {

    private final String name;

    public ServerHttpAdapter(String name, String urlPattern, WSEndpoint<?> endpoint, ServerHttpAdapterList owner) {
        super(endpoint, owner, urlPattern);
        this.name = name;
        // Listed, as the stock server adapter is, on the endpoint page of its container's module.
        Module module = endpoint.getContainer().getSPI(Module.class);
        if (module != null) {
            module.getBoundEndpoints().add(this);
        }
    }

    public URI getAddress() {
        return URI.create(urlPattern);
    }

    public URI getAddress(String baseAddress) {
        return URI.create(baseAddress + urlPattern);
    }

    /**
     * Once the response is written, the dispatcher that handled the request is told, so that it
     * commits or rolls back the request's transaction.
     */
    @Override
    public void handle(WSHTTPConnection connection) throws IOException {
        try {
            super.handle(connection);
        } finally {
            MessageListener listener = ((CompositeContainer) endpoint.getContainer()).getListener();
            if (listener != null) {
                listener.fireMessageConsumed();
            }
        }
    }

    /** A GET on a RESTful JSON endpoint is one of its operations, as on the XML/HTTP binding. */
    @Override
    public boolean handleGet(WSHTTPConnection connection) throws IOException {
        if ("GET".equals(connection.getRequestMethod()) && endpoint.getBinding().getBindingId() instanceof JsonBindingID) {
            return false;
        }
        return super.handleGet(connection);
    }

    public String toString() {
        return name + " " + urlPattern;
    }
}
