/*
 * Creates and records the HTTP context under which one web service port is served. The constructor
 * takes two maps that the caller owns, plus the port binding and the context path. getHttpContext
 * picks the plain or the HTTPS server of CompositeServer and creates a context at the path. It
 * then attaches the port binding to the Jetty handler behind that context. Finally it stores the
 * context by path and the endpoint by context in the shared maps, replacing any earlier entry
 * under the same key.
 */
package com.telrator.server.ws;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.ws.binding.HTTPSecurityModel;
import com.telrator.common.ws.binding.HTTPTransportSecurity;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.common.ws.binding.rest.RestfulPortBinding;
import com.telrator.server.services.CompositeServer;
import com.telrator.server.ws.jettyserver.JAXWSHttpContext;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.sun.xml.ws.security.impl.policy.HttpsToken;

import java.util.Map;

import javax.xml.ws.Endpoint;

public class WSContext {
    private static final Logger logger = Logger.getLogger(WSContext.class);
    private Map contexts;
    private Map endpoints;
    private WSPortBinding portBinding;
    private Path contextPath;

    public WSContext(Map contexts, Map endpoints, WSPortBinding portBinding, Path contextPath) {
        this.contexts = contexts;
        this.endpoints = endpoints;
        this.portBinding = portBinding;
        this.contextPath = contextPath;
    }

    public HttpContext getHttpContext(HttpsToken httpsToken, Endpoint endpoint) {
        HttpServer server = null;
        boolean isSSL = false;
        // For RESTful bindings only the binding's own security model decides, and the httpsToken
        // argument plays no part. Either ENABLED or REQUIRED transport security selects HTTPS.
        if (portBinding instanceof RestfulPortBinding) {
            HTTPSecurityModel securityModel = ((RestfulPortBinding) portBinding).getHttpSecurityModel();
            if (securityModel.getTransportSecurity().contains(HTTPTransportSecurity.ENABLED) ||
                    securityModel.getTransportSecurity().contains(HTTPTransportSecurity.REQUIRED)) {
                isSSL = true;
            }
        } else if (httpsToken != null) {
            isSSL = true;
        }

        if (isSSL) {
            try {
                server = CompositeServer.getHttpsServer();
            } catch (Exception e) {
                logger.log(e);
                // Failing to get the HTTPS server ends the call before any context is created or
                // recorded.
                throw new IllegalStateException("HTTPS server is not available", e);
            }
        } else {
            server = CompositeServer.getHttpServer();
        }
        HttpContext context = server.createContext(contextPath.toString());
        ((JAXWSHttpContext)context).getJettyContextHandler().setWSPortBinding(portBinding);
        contexts.put(contextPath, context);
        endpoints.put(context, endpoint);
        return context;
    }

    public Path getContextPath() {
        return contextPath;
    }

    public WSPortBinding getPortBinding() {
        return portBinding;
    }
}
