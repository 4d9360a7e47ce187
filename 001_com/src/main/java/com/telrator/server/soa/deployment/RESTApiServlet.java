package com.telrator.server.soa.deployment;

import com.telrator.xml.html.HtmlConstants;
import com.sun.jersey.spi.container.servlet.ServletContainer;

/**
 * This servlet shall handle incoming requests intended to be handled by the SCA RESTful Web services
 * framework.
 */
@SuppressWarnings("serial")
public class RESTApiServlet extends ServletContainer implements HtmlConstants {

    /**
     * Public no-argument constructor so the servlet container can instantiate this class.
     */
    public RESTApiServlet() {
        super();
    }
}
