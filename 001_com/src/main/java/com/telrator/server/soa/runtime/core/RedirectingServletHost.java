/*
 * A ServletHost in which every method does nothing: mappings are neither stored nor returned,
 * lookups return null, and the default port reads 0.
 */
package com.telrator.server.soa.runtime.core;

import java.net.URL;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;

import org.apache.tuscany.sca.host.http.SecurityContext;
import org.apache.tuscany.sca.host.http.ServletHost;
import org.apache.tuscany.sca.host.http.ServletMappingException;

public class RedirectingServletHost implements ServletHost {
    public RedirectingServletHost() {
    }

    /**
     * Registered servlets are discarded, so getServletMapping and removeServletMapping return null
     * even for a URI that was added.
     */
    public void addServletMapping(String uri, Servlet servlet) throws ServletMappingException {
    }

    public void addServletMapping(String uri, Servlet servlet, SecurityContext securityContext) throws ServletMappingException {
    }

    public void setDefaultPort(int port) {
    }

    /**
     * Reports 0 whatever value setDefaultPort received, since that value is not kept.
     */
    public int getDefaultPort() {
        return 0;
    }

    public void setContextPath(String path) {
    }

    public URL getURLMapping(String service) {
        return null;
    }

    public Servlet removeServletMapping(String uri) throws ServletMappingException {
        return null;
    }

    public Servlet getServletMapping(String uri) throws ServletMappingException {
        return null;
    }

    /**
     * Callers get null here, as from getURLMapping and getContextPath, so they must handle a
     * missing value.
     */
    public RequestDispatcher getRequestDispatcher(String path)
            throws ServletMappingException {
        return null;
    }

    public String getContextPath() {
        return null;
    }
}
