/*
 * Presents the Jetty server as an HttpsServer by passing every call except the configurator ones
 * to an inner JettyHttpServerAdaptor. That adaptor is built with this object as owner and with the
 * secure flag set, so its contexts name this HTTPS server as theirs and are deployed as secure
 * ones. The configurator is only stored and handed back.
 */
package com.telrator.server.ws.jettyserver;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

import org.mortbay.jetty.Server;

/**
 * The HTTPS counterpart of JettyHttpServerAdaptor: its contexts serve the requests that reach the
 * Jetty server through its SSL connector. All but the configurator is handed to a
 * JettyHttpServerAdaptor that creates its contexts as secure ones of this server.
 */
public class JettyHttpsServerAdaptor extends HttpsServer {

    private final JettyHttpServerAdaptor adaptor;
    private HttpsConfigurator configurator;

    public JettyHttpsServerAdaptor(Server server, boolean shared) {
        // Passing this makes the inner adaptor's contexts report this HTTPS server, not the inner
        // adaptor, as their server; true marks them secure and keeps getAddress from falling back
        // to Jetty's first connector.
        adaptor = new JettyHttpServerAdaptor(server, shared, this, true);
    }

    @Override
    public void setHttpsConfigurator(HttpsConfigurator config) {
        // Kept for getHttpsConfigurator only; the inner adaptor never sees it.
        configurator = config;
    }

    @Override
    public HttpsConfigurator getHttpsConfigurator() {
        return configurator;
    }

    @Override
    public void bind(InetSocketAddress addr, int backlog) throws IOException {
        adaptor.bind(addr, backlog);
    }

    @Override
    public void start() {
        adaptor.start();
    }

    @Override
    public void setExecutor(Executor executor) {
        adaptor.setExecutor(executor);
    }

    @Override
    public Executor getExecutor() {
        return adaptor.getExecutor();
    }

    @Override
    public void stop(int delay) {
        adaptor.stop(delay);
    }

    @Override
    public HttpContext createContext(String path, HttpHandler handler) {
        return adaptor.createContext(path, handler);
    }

    @Override
    public HttpContext createContext(String path) {
        return adaptor.createContext(path);
    }

    @Override
    public void removeContext(String path) {
        adaptor.removeContext(path);
    }

    @Override
    public void removeContext(HttpContext context) {
        adaptor.removeContext(context);
    }

    @Override
    public InetSocketAddress getAddress() {
        // Null until bind is called, because the inner adaptor is a secure one.
        return adaptor.getAddress();
    }
}
