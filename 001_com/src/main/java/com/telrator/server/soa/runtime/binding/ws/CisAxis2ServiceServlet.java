package com.telrator.server.soa.runtime.binding.ws;

import com.telrator.server.soa.runtime.core.SOAPParserHelper;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import org.apache.tuscany.sca.binding.ws.axis2.Axis2ServiceServlet;

/**
 * Wraps the Axis2 servlet that a web service binding registers, so that the server host can tell
 * SOA web service servlets from others; all servlet work goes to the wrapped servlet.
 */
public class CisAxis2ServiceServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private final Axis2ServiceServlet servlet;

    private CisAxis2ServiceServlet(Axis2ServiceServlet servlet)
    {
        this.servlet = servlet;
    }

    public static CisAxis2ServiceServlet newInstance(Axis2ServiceServlet servlet)
    {
        return new CisAxis2ServiceServlet(servlet);
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        servlet.init(config);
    }

    @Override
    public ServletConfig getServletConfig()
    {
        return servlet.getServletConfig();
    }

    @Override
    public String getServletName()
    {
        return servlet.getServletName();
    }

    @Override
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException
    {
        if (request.getAttribute(SOAPParserHelper.REQUEST_SOAP_DOCUMENT) != null)
        {
            // the authentication filter read the body for its SOAP headers: Axis2 reads it again from its mark
            request.getInputStream().reset();
        }
        servlet.service(request, response);
    }

    @Override
    public void destroy()
    {
        servlet.destroy();
    }
}
