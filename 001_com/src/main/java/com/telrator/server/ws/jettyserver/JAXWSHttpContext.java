package com.telrator.server.ws.jettyserver;

import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.server.soa.deployment.AuthenticationFilter;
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

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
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
    /** The same endpoint at the path with ".html", where a GET answers the endpoint's page. */
    private final JettyContextHandler pageHandler;
    private HttpHandler handler;
    private Authenticator authenticator;

    JAXWSHttpContext(HttpServer server, Server jetty, String path, boolean secure) {
        this.server = server;
        this.jetty = jetty;
        this.path = path;
        this.secure = secure;
        this.contextHandler = new JettyContextHandler(path);
        this.pageHandler = new JettyContextHandler(path + ".html");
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
        contexts.addHandler(pageHandler);
        if (jetty.isStarted()) {
            contextHandler.start();
            pageHandler.start();
        }
    }

    /** Stops the context's handler and takes it out of the Jetty server's contexts. */
    void undeploy() throws Exception {
        contextHandler.stop();
        pageHandler.stop();
        ContextHandlerCollection contexts = (ContextHandlerCollection) jetty.getChildHandlerByClass(ContextHandlerCollection.class);
        if (contexts != null) {
            contexts.removeHandler(contextHandler);
            contexts.removeHandler(pageHandler);
        }
    }

    /**
     * The Jetty side of the context: each request on its path (and only over HTTPS when the
     * context is secure) is authenticated by the server's AuthenticationFilter, then runs the
     * context's filters and its handler on one exchange.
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
                    // The filter takes the published context from the first part of the request
                    // URI ("soap11", "json", ...) when the request has no context path.
                    new AuthenticationFilter().doFilter(new HttpServletRequestWrapper(request) {
                        public String getContextPath() {
                            return null;
                        }
                    }, response, new FilterChain() {
                        public void doFilter(ServletRequest req, ServletResponse resp) throws IOException {
                            exchange((HttpServletRequest) req, (HttpServletResponse) resp);
                        }
                    });
                }
            });
        }

        private void exchange(HttpServletRequest request, HttpServletResponse response) throws IOException {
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

        public void setWSPortBinding(WSPortBinding portBinding) {
            this.portBinding = portBinding;
        }
    }
}
