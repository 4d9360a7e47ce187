package com.telrator.server.ws.jettyserver;

import com.telrator.common.logging.Logger;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.mortbay.jetty.Server;

/**
 * The HTTPS counterpart of JettyHttpServerAdaptor: its contexts serve the requests that reach the
 * Jetty server through its SSL connector.
 */
public class JettyHttpsServerAdaptor extends HttpsServer {

    private static final Logger logger = Logger.getLogger(JettyHttpsServerAdaptor.class);

    private final Server server;
    private final boolean shared;
    private final Map<String, JAXWSHttpContext> contexts = new HashMap<String, JAXWSHttpContext>();
    private InetSocketAddress address;
    private Executor executor;
    private HttpsConfigurator configurator;

    public JettyHttpsServerAdaptor(Server server, boolean shared) {
        this.server = server;
        this.shared = shared;
    }

    @Override
    public void setHttpsConfigurator(HttpsConfigurator config) {
        configurator = config;
    }

    @Override
    public HttpsConfigurator getHttpsConfigurator() {
        return configurator;
    }

    @Override
    public void bind(InetSocketAddress addr, int backlog) throws IOException {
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
            for (JAXWSHttpContext context : contexts.values()) {
                JettyHttpServerAdaptor.undeploy(context);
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
        HttpContext context = createContext(path);
        context.setHandler(handler);
        return context;
    }

    @Override
    public HttpContext createContext(String path) {
        return JettyHttpServerAdaptor.create(this, server, contexts, path, true);
    }

    @Override
    public void removeContext(String path) {
        JettyHttpServerAdaptor.remove(contexts, path);
    }

    @Override
    public void removeContext(HttpContext context) {
        removeContext(context.getPath());
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }
}
