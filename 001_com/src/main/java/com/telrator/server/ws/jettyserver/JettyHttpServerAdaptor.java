/*
 * Adapts the JDK HTTP server API onto an existing Jetty Server: bind only records an address,
 * while createContext builds a JAXWSHttpContext, deploys it on Jetty and keeps it in a map keyed
 * by path. The static create, remove and undeploy helpers work on any such map under a lock on the
 * map itself, so adding, replacing and removing contexts at one path don't interleave. Start and
 * stop touch the Jetty server only when it is not shared, and stop always undeploys and forgets
 * every context. The HTTPS adaptor reuses one instance of this class, with itself as owner and the
 * secure flag set.
 */
package com.telrator.server.ws.jettyserver;

import com.telrator.common.logging.Logger;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.mortbay.jetty.Server;

/**
 * Lets the com.sun.net.httpserver API (JAX-WS endpoint publishing) create its contexts on the
 * server's Jetty instance, for plain HTTP requests. A shared Jetty server is started and stopped
 * by its owner, not by this adaptor.
 */
public class JettyHttpServerAdaptor extends HttpServer {

    private static final Logger logger = Logger.getLogger(JettyHttpServerAdaptor.class);

    private final Server server;
    /**
     * When true, the Jetty server's life cycle is left to its owner, so start and stop skip
     * server.start() and server.stop().
     */
    private final boolean shared;
    /** The server that the contexts name as theirs, and whether they serve SSL requests. */
    private final HttpServer owner;
    private final boolean secure;
    /**
     * Deployed contexts by path; the map is also the lock object for every change to them.
     */
    private final Map<String, JAXWSHttpContext> contexts = new HashMap<String, JAXWSHttpContext>();
    /**
     * Set only by bind; getAddress falls back to Jetty's first connector while it stays null.
     */
    private InetSocketAddress address;
    private Executor executor;

    public JettyHttpServerAdaptor(Server server, boolean shared) {
        this(server, shared, null, false);
    }

    JettyHttpServerAdaptor(Server server, boolean shared, HttpServer owner, boolean secure) {
        this.server = server;
        this.shared = shared;
        // A constructor may not pass this to another constructor of its own, so a null owner is
        // turned into this here.
        this.owner = owner != null ? owner : this;
        this.secure = secure;
    }

    @Override
    public void bind(InetSocketAddress addr, int backlog) throws IOException {
        // No socket is opened here, and the address is only reported back by getAddress.
        address = addr;
    }

    @Override
    public void start() {
        if (!shared) {
            try {
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public Executor getExecutor() {
        return executor;
    }

    @Override
    public void stop(int delay) {
        synchronized (contexts) {
            // undeploy logs rather than throws, so one failing context does not keep the others
            // deployed; the map is cleared in one step afterwards instead of being changed while
            // it is iterated.
            for (JAXWSHttpContext context : contexts.values()) {
                undeploy(context);
            }
            contexts.clear();
        }
        if (!shared) {
            try {
                server.stop();
            } catch (Exception e) {
                logger.log(e);
            }
        }
    }

    @Override
    public HttpContext createContext(String path, HttpHandler handler) {
        // The context is already deployed on Jetty when the handler is set on it.
        HttpContext context = createContext(path);
        context.setHandler(handler);
        return context;
    }

    @Override
    public HttpContext createContext(String path) {
        return create(owner, server, contexts, path, secure);
    }

    @Override
    public void removeContext(String path) {
        remove(contexts, path);
    }

    @Override
    public void removeContext(HttpContext context) {
        removeContext(context.getPath());
    }

    @Override
    public InetSocketAddress getAddress() {
        if (address == null && !secure && server.getConnectors() != null && server.getConnectors().length > 0) {
            return new InetSocketAddress(server.getConnectors()[0].getPort());
        }
        return address;
    }

    /** Creates a context on the Jetty server, replacing the one at the same path. */
    static JAXWSHttpContext create(HttpServer owner, Server server, Map<String, JAXWSHttpContext> contexts, String path, boolean secure) {
        // Built outside the lock; only the replace-and-deploy steps need it.
        JAXWSHttpContext context = new JAXWSHttpContext(owner, server, path, secure);
        synchronized (contexts) {
            // Any context already at the path is undeployed first, so a path never has two
            // deployed contexts; if deploy then fails, the old one stays removed and the new one
            // is not stored.
            remove(contexts, path);
            try {
                context.deploy();
            } catch (Exception e) {
                throw new IllegalStateException("Unable to create the HTTP context " + path, e);
            }
            contexts.put(path, context);
        }
        return context;
    }

    static void remove(Map<String, JAXWSHttpContext> contexts, String path) {
        synchronized (contexts) {
            // When called from create, this re-enters the lock that the same thread already holds,
            // which Java allows.
            JAXWSHttpContext old = contexts.remove(path);
            if (old != null) {
                undeploy(old);
            }
        }
    }

    static void undeploy(JAXWSHttpContext context) {
        try {
            // Failures are only logged, so stop and replacement carry on.
            context.undeploy();
        } catch (Exception e) {
            logger.log(e);
        }
    }
}
