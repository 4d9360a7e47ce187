/*
 * Presents one Jetty servlet request/response pair as a com.sun.net.httpserver HttpExchange, so
 * JAX-WS handlers can run on Jetty. Request headers are copied once, at construction. Response
 * headers collect in responseHeaders and reach the servlet response only in sendResponseHeaders,
 * so they must be set before that call. Attributes live on the servlet request, and setStreams can
 * replace either body stream.
 */
package com.telrator.server.ws.jettyserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An HttpExchange over one Jetty request and its response.
 */
public class JettyHttpExchange extends HttpExchange implements CISJettyExchangeCommon {

    private final HttpContext context;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    /**
     * A snapshot holding every value of every request header; later changes to the servlet request
     * are not seen.
     */
    private final Headers requestHeaders = new Headers();
    private final Headers responseHeaders = new Headers();
    private InputStream in;
    private OutputStream out;
    /**
     * Stays -1 until sendResponseHeaders records the status.
     */
    private int responseCode = -1;
    private HttpPrincipal principal;

    public JettyHttpExchange(HttpContext context, HttpServletRequest request, HttpServletResponse response) throws IOException {
        this.context = context;
        this.request = request;
        this.response = response;
        for (Enumeration names = request.getHeaderNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            for (Enumeration values = request.getHeaders(name); values.hasMoreElements();) {
                requestHeaders.add(name, (String) values.nextElement());
            }
        }
        in = request.getInputStream();
        // Fetched eagerly; close and getResponseBody use whichever stream setStreams last
        // installed.
        out = response.getOutputStream();
    }

    @Override
    public Headers getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public URI getRequestURI() {
        String query = request.getQueryString();
        // Rebuilt from the path and the raw query: "/svc" with "a=1" gives "/svc?a=1".
        return URI.create(request.getRequestURI() + (query == null ? "" : "?" + query));
    }

    @Override
    public String getRequestMethod() {
        return request.getMethod();
    }

    @Override
    public HttpContext getHttpContext() {
        return context;
    }

    @Override
    public void close() {
        try {
            // An IOException on close is dropped, so close never fails.
            out.close();
        } catch (IOException e) {
            // the client went away; nothing more to send
        }
    }

    @Override
    public InputStream getRequestBody() {
        return in;
    }

    @Override
    public OutputStream getResponseBody() {
        return out;
    }

    /** Sends the status and headers; a length of -1 means no body, 0 a body of unknown length. */
    @Override
    public void sendResponseHeaders(int rCode, long responseLength) throws IOException {
        responseCode = rCode;
        // Values are added rather than set, so each value of a multi-valued header is sent;
        // headers added after this call are never sent.
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            for (String value : header.getValue()) {
                response.addHeader(header.getKey(), value);
            }
        }
        // A length of 512 sends Content-Length 512; 0 sets nothing and leaves the length to the
        // container; -1 sets a length of 0.
        if (responseLength > 0) {
            response.setHeader("Content-Length", Long.toString(responseLength));
        } else if (responseLength == -1) {
            response.setContentLength(0);
        }
        response.setStatus(rCode);
        // Commits the response, so status and headers are fixed from here on.
        response.flushBuffer();
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return new InetSocketAddress(request.getRemoteAddr(), request.getRemotePort());
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return new InetSocketAddress(request.getLocalAddr(), request.getLocalPort());
    }

    @Override
    public String getProtocol() {
        return request.getProtocol();
    }

    @Override
    public Object getAttribute(String name) {
        // Stored on the servlet request, so an attribute set here, such as the port binding
        // JAXWSHttpContext adds, is visible to anything that reads the request's attributes.
        return request.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        request.setAttribute(name, value);
    }

    @Override
    public void setStreams(InputStream i, OutputStream o) {
        // A null argument keeps the current stream.
        if (i != null) {
            in = i;
        }
        if (o != null) {
            out = o;
        }
    }

    @Override
    public HttpPrincipal getPrincipal() {
        // Null until setPrincipal is called.
        return principal;
    }

    @Override
    public void setPrincipal(HttpPrincipal principal) {
        this.principal = principal;
    }
}
