package com.telrator.server.ws.jettyserver;

import com.telrator.common.ws.binding.WSPortBinding;
import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.AbstractHandler;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.handler.ContextHandlerCollection;

/**
 * An HttpContext of the com.sun.net.httpserver API (as JAX-WS publishes endpoints on it) served by
 * a Jetty context handler of the server's context collection.
 */
public class JAXWSHttpContext extends HttpContext {

    private final String path;
    private final HttpServer server;
    private final boolean secure;
    private final Server jetty;
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private final List<Filter> filters = new ArrayList<Filter>();
    private final JettyContextHandler contextHandler;
    private HttpHandler handler;
    private Authenticator authenticator;

    JAXWSHttpContext(HttpServer server, Server jetty, String path, boolean secure) {
        this.server = server;
        this.jetty = jetty;
        this.path = path;
        this.secure = secure;
        this.contextHandler = new JettyContextHandler(path);
    }

    public JettyContextHandler getJettyContextHandler() {
        return contextHandler;
    }

    @Override
    public HttpHandler getHandler() {
        return handler;
    }

    @Override
    public void setHandler(HttpHandler handler) {
        this.handler = handler;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public HttpServer getServer() {
        return server;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public List<Filter> getFilters() {
        return filters;
    }

    @Override
    public Authenticator setAuthenticator(Authenticator auth) {
        Authenticator old = authenticator;
        authenticator = auth;
        return old;
    }

    @Override
    public Authenticator getAuthenticator() {
        return authenticator;
    }

    /** Adds the context's handler to the Jetty server's contexts, started when the server runs. */
    void deploy() throws Exception {
        ContextHandlerCollection contexts = (ContextHandlerCollection) jetty.getChildHandlerByClass(ContextHandlerCollection.class);
        if (contexts == null) {
            throw new IllegalStateException("The Jetty server has no context collection for " + path);
        }
        contexts.addHandler(contextHandler);
        if (jetty.isStarted()) {
            contextHandler.start();
        }
    }

    /** Stops the context's handler and takes it out of the Jetty server's contexts. */
    void undeploy() throws Exception {
        contextHandler.stop();
        ContextHandlerCollection contexts = (ContextHandlerCollection) jetty.getChildHandlerByClass(ContextHandlerCollection.class);
        if (contexts != null) {
            contexts.removeHandler(contextHandler);
        }
    }

    /**
     * The Jetty side of the context: each request on its path (and only over HTTPS when the
     * context is secure) runs the context's filters, then its handler, on one exchange.
     */
    public class JettyContextHandler extends ContextHandler {

        private WSPortBinding portBinding;

        JettyContextHandler(String contextPath) {
            super(contextPath);
            setAllowNullPathInfo(true);
            setHandler(new AbstractHandler() {
                public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
                    throws IOException, ServletException {
                    if (handler == null || secure != request.isSecure()) {
                        return;
                    }
                    Request baseRequest = (request instanceof Request) ? (Request) request : HttpConnection.getCurrentConnection().getRequest();
                    baseRequest.setHandled(true);
                    JettyHttpExchange exchange = new JettyHttpExchange(JAXWSHttpContext.this, request, response);
                    if (portBinding != null) {
                        exchange.setAttribute(WSPortBinding.class.getName(), portBinding);
                    }
                    HttpExchange ex = secure ? new JettyHttpsExchange(exchange) : exchange;
                    try {
                        new Filter.Chain(filters, handler).doFilter(ex);
                    } finally {
                        ex.close();
                    }
                }
            });
        }

        public void setWSPortBinding(WSPortBinding portBinding) {
            this.portBinding = portBinding;
        }
    }
}
