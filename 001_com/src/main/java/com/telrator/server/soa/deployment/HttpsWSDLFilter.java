package com.telrator.server.soa.deployment;

import com.telrator.common.config.NewConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;

import org.xml.sax.InputSource;

public class HttpsWSDLFilter implements Filter
{
    private ServletContext context;
    private int httpsPort;

    public void init(FilterConfig filterConfig) throws ServletException
    {
        context = filterConfig.getServletContext();
        // the configured https port is used in the rewritten soap addresses
        httpsPort = NewConfig.getInteger("/server/webservices/communications/https/port");
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
        throws IOException, ServletException
    {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;

        String schema = request.getScheme();
        String queryString = request.getQueryString();

        if ("wsdl".equalsIgnoreCase(queryString))
        {
            // rewrite the wsdl when a service without intents is requested over a
            // non-http scheme, or when the service's intents require transport level security.
            WsBindingIntents bindingIntents = DeployTlv.getIntentsForServletPath(request.getServletPath());
            if ( ((bindingIntents != null) || (!"http".equalsIgnoreCase(schema))) &&
                 ((bindingIntents == null) || (bindingIntents.isTransportLevelSecurity())))
            {
                // Pass a wrapped response object to the servlet so that its output
                // is buffered and can be rewritten.
                resp.setContentType("text/html");
                ResponseWrapper wrapper = new ResponseWrapper(response);
                chain.doFilter(req,wrapper);
                return;
            }
        }

        // If we aren't filtering a response we pass our original objects to the chain.
        chain.doFilter(req, resp);
    }

    public void destroy()
    {
    }

    /**
     * This class wraps the response object and hands the servlet a buffering
     * output stream and print writer.  This way we can execute the filter on
     * the wsdl text before it is returned to the requestor.
     *
     */
    class ResponseWrapper extends HttpServletResponseWrapper
    {

        private PrintWriter printWriter;
        private ResponseOutputStream outputStream;

        /**
         * Create the output stream & print writer using the servlets response object.
         * @param response HttpServletResponse
         * @throws IOException
         */
        public ResponseWrapper(ServletResponse response) throws IOException
        {
            super((HttpServletResponse) response);
            outputStream = new ResponseOutputStream(response.getOutputStream());
            printWriter = new PrintWriter(outputStream);
        }

        public ServletOutputStream getOutputStream() throws IOException
        {
            return outputStream;
        }

        public PrintWriter getWriter() throws IOException
        {
            return printWriter;
        }

    }

    /**
     * A modified OutputStream that is directed at a buffer instead of at the
     * servlets response object.
     *
     */
    class ResponseOutputStream extends ServletOutputStream
    {
        private OutputStream outputStream;
        private ByteArrayOutputStream arrayStream;
        private boolean closed = false;

        public ResponseOutputStream(OutputStream stream)
        {
            outputStream = stream;
            arrayStream = new ByteArrayOutputStream();
        }

        public void write(int i) throws IOException
        {
            // Buffer the single byte.
            arrayStream.write(i);
        }

        public void write(byte[] b) throws IOException
        {
            // Buffer the whole byte array.
            arrayStream.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            // Buffer len bytes of b starting at off.
            arrayStream.write(b, off, len);

        }

        public void close() throws IOException
        {
            if (!closed)
            {
                flush();
                outputStream.close();
                closed = true;
            }
        }

        public void flush() throws IOException
        {
            // When flush is called change the soap address port to https and output.
            if (arrayStream.size() != 0)
            {
                if (!closed)
                {
                    changeSoapAddressToHttps();
                    // After we return a response from flush we need to clear the buffer
                    // so that it can fill with new information.
                    arrayStream = new ByteArrayOutputStream();
                }
            }
        }

        private void changeSoapAddressToHttps() throws IOException
        {
            // This method converts the soap address or soap 12 address from http to https.
            // It does this by converting the array stream data to the wsdl belonging to the
            // servlet.
            // Then it looks at the ports for the service and converts any http locations to
            // https locations.
            try
            {
                WSDLReader wsdlReader = WSDLFactory.newInstance().newWSDLReader();
                ByteArrayInputStream bais = new ByteArrayInputStream(arrayStream.toByteArray());
                // Create a definition object for the wsdl data.
                Definition definition = wsdlReader.readWSDL(null, new InputSource(bais));
                Iterator serviceItr = definition.getServices().values().iterator();
                while (serviceItr.hasNext())
                {
                    // Get the service from the definition object
                    Service serviceElement = (Service) serviceItr.next();
                    Iterator portItr = serviceElement.getPorts().values().iterator();
                    while (portItr.hasNext())
                    {

                        Port port = (Port) portItr.next();
                        // Get the extensibility elements for the port
                        // (containing soap address and soap 12 address.)
                        List list = port.getExtensibilityElements();
                        // Look thru elements for those that we want and change
                        // location uri to https
                        for (int i = 0; i < list.size(); i++)
                        {
                            Object extensibilityEle = list.get(i);
                            if (extensibilityEle instanceof SOAPAddress)
                            {
                                SOAPAddress soapAddress = (SOAPAddress) extensibilityEle;
                                soapAddress.setLocationURI(changeToHttpsURI(soapAddress
                                    .getLocationURI()));
                            }
                            else if (extensibilityEle instanceof SOAP12Address)
                            {
                                SOAP12Address soapAddress = (SOAP12Address) extensibilityEle;
                                soapAddress.setLocationURI(changeToHttpsURI(soapAddress
                                    .getLocationURI()));
                            }
                        }
                    }

                }
                // Write out the definition to the servlet output stream - this is the
                // textual representation of
                // the newly formed address.
                WSDLWriter wsdlWriter = WSDLFactory.newInstance().newWSDLWriter();
                wsdlWriter.writeWSDL(definition, outputStream);
                outputStream.flush();
            }
            catch (Exception e)
            {
                // If there was a problem modifying the wsdl data just return what
                // we had originally.
                outputStream.write(arrayStream.toByteArray());
                outputStream.flush();
            }
        }
    }

    /**
     * This method is used to convert a specific http uri to an equivalent https uri.
     * @param url String
     * @return String
     */
    private String changeToHttpsURI(String url)
    {
        URI uri = URI.create(url);
        String schema = uri.getScheme();
        if (("http".equalsIgnoreCase(schema)))
        {
            String host = uri.getHost();
            String path = uri.getPath();
            return "https" + "://" + host + ":" + httpsPort + path;
        }
        else
        {
            return url;
        }
    }
}
