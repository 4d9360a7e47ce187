/*
 * Servlet filter that hands the client certificates of each request to the session helper before
 * the rest of the chain runs.
 */
package com.telrator.server.soa.deployment;

import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.xml.html.HtmlConstants;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class WebApiHelper
            implements Filter, HtmlConstants
{
    private ServletContext context;

    public void destroy()
    {
    }

    public void init(FilterConfig filterConfig)
                throws ServletException
    {
        context = filterConfig.getServletContext();
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
                throws IOException, ServletException
    {
        // Capture any client certificates from the servlet request
        X509Certificate[] certificates = (X509Certificate[])
                    req.getAttribute("javax.servlet.request.X509Certificate");

        // The servlet container sets this attribute only when the client presented certificates
        // over TLS, so null is passed on otherwise. Setting it before chain.doFilter lets later
        // session code read it.
        CisSessionHelper.setPreSessionCertificates(certificates);

        chain.doFilter(req, resp);
    }
}
