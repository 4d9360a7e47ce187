/*
 * Wraps a plain JettyHttpExchange as an HttpsExchange: every exchange method is passed straight to
 * the wrapped exchange, and only the SSL session belongs to the wrapper. The session is looked up
 * once, at construction, from the Jetty connection that getCurrentConnection gives for the calling
 * thread, so the wrapper is built while that request is being served. When neither kind of SSL
 * endpoint is found, getSSLSession returns null.
 */
package com.telrator.server.ws.jettyserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpPrincipal;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.security.SslHttpChannelEndPoint;

/**
 * An HttpsExchange over one Jetty request received by an SSL connector; it hands all but the SSL
 * session to a JettyHttpExchange.
 */
public class JettyHttpsExchange extends HttpsExchange implements CISJettyExchangeCommon {

    /**
     * Receives all request, response, attribute and principal calls.
     */
    private final JettyHttpExchange exchange;
    private final SSLSession sslSession;

    public JettyHttpsExchange(JettyHttpExchange exchange) {
        this.exchange = exchange;
        SSLSession session = null;
        // When there is no current connection, the session stays null.
        HttpConnection connection = HttpConnection.getCurrentConnection();
        if (connection != null) {
            Object transport = connection.getEndPoint().getTransport();
            // An endpoint whose transport is an SSLSocket has its session read directly from that
            // socket.
            if (transport instanceof SSLSocket) {
                session = ((SSLSocket) transport).getSession();
            } else if (connection.getEndPoint() instanceof SslHttpChannelEndPoint) {
                session = ((SslHttpChannelEndPoint) connection.getEndPoint()).getSSLEngine().getSession();
            }
        }
        this.sslSession = session;
    }

    @Override
    public SSLSession getSSLSession() {
        // The value found at construction, or null when none was found.
        return sslSession;
    }

    @Override
    public Headers getRequestHeaders() {
        return exchange.getRequestHeaders();
    }

    @Override
    public Headers getResponseHeaders() {
        return exchange.getResponseHeaders();
    }

    @Override
    public URI getRequestURI() {
        return exchange.getRequestURI();
    }

    @Override
    public String getRequestMethod() {
        return exchange.getRequestMethod();
    }

    @Override
    public HttpContext getHttpContext() {
        return exchange.getHttpContext();
    }

    @Override
    public void close() {
        // The wrapped exchange does all closing; this wrapper holds no streams of its own.
        exchange.close();
    }

    @Override
    public InputStream getRequestBody() {
        return exchange.getRequestBody();
    }

    @Override
    public OutputStream getResponseBody() {
        return exchange.getResponseBody();
    }

    @Override
    public void sendResponseHeaders(int rCode, long responseLength) throws IOException {
        exchange.sendResponseHeaders(rCode, responseLength);
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return exchange.getRemoteAddress();
    }

    @Override
    public int getResponseCode() {
        return exchange.getResponseCode();
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return exchange.getLocalAddress();
    }

    @Override
    public String getProtocol() {
        return exchange.getProtocol();
    }

    @Override
    public Object getAttribute(String name) {
        return exchange.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        exchange.setAttribute(name, value);
    }

    @Override
    public void setStreams(InputStream i, OutputStream o) {
        // Like every call except getSSLSession, this is passed on unchanged.
        exchange.setStreams(i, o);
    }

    @Override
    public HttpPrincipal getPrincipal() {
        return exchange.getPrincipal();
    }

    @Override
    public void setPrincipal(HttpPrincipal principal) {
        exchange.setPrincipal(principal);
    }
}
