/*
 * Wraps a servlet response so that WSAPI output can go to the client, either as normal results or
 * as an error page or SOAP 1.1 fault. Callers get one of three output channels: a raw stream, a
 * PrintWriter or an XmlWriter. Each one wraps the container's stream in a WsapiOutputStream tied
 * to the current Request, and the session cookie is added first. The servlet request, session,
 * request and dispatch info are set from outside after construction. sendError only writes once
 * the servlet request is set. It builds its page through getWriter, marks any open request as
 * failed and then closes every channel.
 */
package com.telrator.server.wsapi;

import com.telrator.common.logging.Logger;
import com.telrator.server.request.Request;
import com.telrator.server.session.Session;
import com.telrator.server.soa.runtime.core.ISessionErrorHandler;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.DispatchInfo;
import com.telrator.server.soa.runtime.transport.ITransportContext;
import com.telrator.server.soa.runtime.transport.IWritableTransportMessage;
import com.telrator.server.soa.runtime.transport.WrappedIOException;
import com.telrator.server.soa.runtime.transport.http.HttpResponseContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.html.HtmlConstants;
import com.telrator.xml.stream.StreamWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ResourceBundle;

import javax.activation.DataHandler;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.xml.namespace.QName;

import org.xml.sax.SAXParseException;

/**
 * Servlet response wrapper that writes WSAPI results, errors and SOAP faults back to the client.
 */
public class WsapiServletResponse
                  extends HttpServletResponseWrapper
                  implements WsapiConstants, HtmlConstants, IWritableTransportMessage<String>, ISessionErrorHandler
{

   /** Log. */
   private static final Logger logger = Logger.getLogger(WsapiServletResponse.class);

   /** Client log. */
   private static final Logger clientLogger = Logger.getLogger("client." + WsapiServletResponse.class.getName());

   /** The response servlet request */
   protected WsapiServletRequest servletRequest;

   /** Composite session. */
   protected Session session;

   /**
    * The current Request, wrapped by this servlet request.
    */
   protected Request request;

   /** The DispatchInfo for this request. */
   protected DispatchInfo dispatchInfo;

   /** The WsapiOutputStream for this response. */
   protected WsapiOutputStream outputStream;

   /**
    * The Writer for this response.
    */
   protected PrintWriter writer;

   /**
    * The XmlWriter for this response.
    */
   protected XmlWriter xmlWriter;


   /**
    * Only wraps the container response; every collaborator this class uses is supplied afterwards
    * through its setters.
    */
   public WsapiServletResponse (HttpServletResponse response)
   {
      super(response);
   }


   /**
    * The servletRequest is set after the servletRequest is wrapped.
    * Once we have a servletRequest, we can create log entries.
    *
    * @param servletRequest
    */
   public void setServletRequest (WsapiServletRequest servletRequest)
   {
      // Kept for sendError, which writes nothing while it is null, and for each WsapiOutputStream
      // created later.
      this.servletRequest = servletRequest;
      if (logger.isDebug())
      { // NOSONAR - be pretty.
         // When a Via header is present, its text after the protocol token is logged; otherwise
         // the remote host is logged.
         String clientHostName = servletRequest.getHeader("Via");
         if (clientHostName == null)
         {
            clientHostName = servletRequest.getRemoteHost();
         }
         else
         {
            // For a Via value of "1.1 gateway", indexOf finds the space at 3 and the substring
            // from 4 gives "gateway". With no space, indexOf returns -1, so the whole header is
            // kept.
            clientHostName = clientHostName.substring(clientHostName.indexOf(" ") + 1, clientHostName.length());
         }
         logger.debug("Writing response to " + clientHostName);
      }
   }


   /**
    * Writes the plain HTML error page with no cause and no SOAP envelope.
    */
   @Override
   public void sendError (int status, String description) throws IOException
   {
      // Send the HttpServletResponse text based error.
      sendError(status, description, null, false);
   }


   /**
    * The HTML page then shows "No description available." and the fault has an empty faultstring.
    */
   public void sendError (int status, boolean sendSOAPFault) throws IOException
   {
      sendError(status, null, null, sendSOAPFault);
   }


   @Override
   public void sendError (int status, String description, boolean sendSOAPFault) throws IOException
   {
      sendError(status, description, null, sendSOAPFault);
   }


   @Override
   public void sendError (int status, String description, Throwable exception, boolean sendSOAPFault)
                        throws IOException
   {
      sendError(status, description, exception, sendSOAPFault, null);
   }


   /**
    * Writes either a SOAP fault or an HTML error page through getWriter, so it throws
    * IllegalStateException if getOutputStream or getXmlWriter was called before. It then closes
    * the request as failed and closes the response.
    */
   @Override
   public void sendError (int status, String description, Throwable exception, boolean sendSOAPFault, QName faultcode)
                        throws IOException
   {
      // Nothing can be written before the servlet request has been set.
      if (servletRequest == null)
      {
         // Returning here also skips setting the status, closing the request and closing the
         // response.
         return;
      }

      // If description is "" set it to null.
      if ("".equals(description))
      {
         // An empty description is treated exactly like a missing one in both output formats.
         description = null;
      }

      // Log the error.
      clientLogger.log("Sending error response: errorCode=" + status + " description='" + description + "'.");
      if (exception != null)
      {
         logger.debug("Cause of error response.", exception);
      }

      // Check if it is a 401
      if (status == SC_UNAUTHORIZED)
      {
         // The Basic challenge is added only when the client sent no Authorization header or a
         // non-Basic one. A client whose Basic credentials were refused gets the 401 without a new
         // challenge.
         String authentication = servletRequest.getHeader("Authorization");
         // If authentication is null or isn't Basic.
         if (authentication == null || !authentication.startsWith("Basic "))
         {
            addHeader("WWW-Authenticate", "Basic realm=\"" + WsapiServlet.REALM + "\"");
         }
      }
      // Set the status.
      setStatus(status);
      // Get a stream writer.
      StreamWriter xw = new StreamWriter(getWriter(), getCharacterEncoding(), true, getXmlVersion());
      xw.setValidateElementTags(false);
      try
      {
         // An XML declaration is valid only at the start of a document, so it is left out once
         // output has already reached the client.
         if (!isCommitted())
         {
            xw.writeXmlDeclaration();
         }
         if (sendSOAPFault)
         {
            // Write a SOAP envelope containing a fault with faultcode, faultstring and detail.
            xw.writeStartElement("Envelope", "http://schemas.xmlsoap.org/soap/envelope/");
            xw.writeStartElement("Body", "http://schemas.xmlsoap.org/soap/envelope/");
            xw.writeStartElement("Fault", "http://schemas.xmlsoap.org/soap/envelope/");

            // With no explicit faultcode, status 500 gives the SOAP "Server" code and any other
            // status, for example 400 or 401, gives "Client".
            if (faultcode == null)
            {
               if (status == SC_INTERNAL_SERVER_ERROR)
               {
                  xw.writeElement("faultcode", null,
                        xw.getPrefixedName("Server", "http://schemas.xmlsoap.org/soap/envelope/"));
               }
               else
               {
                  xw.writeElement("faultcode", null,
                        xw.getPrefixedName("Client", "http://schemas.xmlsoap.org/soap/envelope/"));
               }
            }
            else
            {
               if (faultcode.getNamespaceURI() != null)
               {
                  // Declaring the namespace first lets getPrefixedName resolve a prefix for the
                  // custom faultcode.
                  xw.writeNamespace(faultcode.getNamespaceURI());
               }

               xw.writeElement("faultcode", null,
                     xw.getPrefixedName(faultcode.getLocalPart(), faultcode.getNamespaceURI()));
            }

            SAXParseException saxException = null;

            // Was this caused by an SAXParseException (or a cause of it was)?
            if (exception instanceof SAXParseException)
            {
               // A parse error is recognised either directly or as the immediate cause. Deeper
               // causes are not inspected.
               saxException = (SAXParseException) exception;
            }
            else if (exception != null && exception.getCause() != null
                     && exception.getCause() instanceof SAXParseException)
            {
               saxException = (SAXParseException) exception.getCause();
               // Replacing the exception means the detail element reports the parse error itself
               // rather than its wrapper.
               exception = saxException;
            }

            if (saxException != null)
            {
               StringBuffer buf = new StringBuffer("Invalid XML");
               if (saxException.getLineNumber() != -1 || saxException.getColumnNumber() != -1)
               {
                  buf.append(" at line:" + saxException.getLineNumber() + " column:" + saxException.getColumnNumber()
                        + ".");
               }
               // A caller-supplied description takes precedence over the parser's own message.
               if (description != null)
               {
                  buf.append(" ").append(description);
               }
               else if (saxException.getMessage() != null)
               {
                  buf.append(" ").append(saxException.getMessage());
               }
               description = buf.toString();
            }

            if (description == null)
            {
               xw.writeEmptyElement("faultstring", null);
            }
            else
            {
               xw.writeElement("faultstring", null, description);
            }

            // The detail element is always present: it is empty without an exception, or it holds
            // the exception's toString text.
            if (exception == null)
            {
               xw.writeEmptyElement("detail", null);
            }
            else
            {
               xw.writeStartElement("detail", null);
               xw.writeStartElement("exception", null);

               // Write the exception type and message as text inside the exception element.
               xw.writeCharacters(exception.toString());

               xw.writeEndElement("exception", null);
               xw.writeEndElement("detail", null);
            }
            xw.writeEndElement("Fault", "http://schemas.xmlsoap.org/soap/envelope/");
            xw.writeEndElement("Body", "http://schemas.xmlsoap.org/soap/envelope/");
            xw.writeEndElement("Envelope", "http://schemas.xmlsoap.org/soap/envelope/");
            // Flushing ends the fault here; closing happens at the end of the method through
            // close().
            xw.flush();
         }
         else
         {
            // Without a SOAP fault, a small HTML page shows a header box, the status, the
            // description and an optional cause.
            xw.writeStartElement("html");
            xw.writeEmptyElement("head");
            xw.writeStartElement("body");

            // Write a header box
            xw.writeAttribute("style",
                  "font-family: sans-serif; color: #990000; margin-top: 5px; margin-bottom: 5px; text-align: center");
            xw.writeStartElement("div");
            xw.writeCharacters("EXAMPLE DATA SERVER");
            xw.writeAttribute("style", "border-style: groove;");
            xw.writeEmptyElement("hr");
            xw.writeEndElement("div");

            // Error: status errorMessage
            xw.writeAttribute("style", "font-family: sans-serif;");
            xw.writeStartElement("div");
            xw.writeStartElement("b");
            xw.writeCharacters("Error: ");
            xw.writeEndElement("b");
            xw.writeCharacters(Integer.toString(status));
            ResourceBundle rb = WsapiResources.getBundle();
            // Status texts come from the WSAPI resource bundle under keys like "HTTP_404".
            String httpMsg = rb.getString("HTTP_" + status);
            if (httpMsg != null)
            {
               xw.writeCharacters(" " + httpMsg);
            }
            xw.writeEndElement("div");

            // Description: details
            xw.writeAttribute("style", "font-family: sans-serif;");
            xw.writeStartElement("div");
            xw.writeStartElement("b");
            xw.writeCharacters("Description: ");
            xw.writeEndElement("b");
            if (description != null)
            {
               xw.writeCharacters(description);
            }
            else
            {
               xw.writeCharacters("No description available.");
            }
            xw.writeEndElement("div");

            if (exception != null)
            {
               xw.writeAttribute("style", "font-family: sans-serif;");
               xw.writeStartElement("div");
               xw.writeStartElement("b");
               xw.writeCharacters("Cause: ");
               xw.writeEndElement("b");

               // Write the exception type and message to the stream.
               xw.writeStartElement("pre");
               xw.writeCharacters(exception.toString());
               xw.writeEndElement("pre");
               xw.writeEndElement("div");
            }

            xw.writeEndElement("body");
            xw.writeEndElement("html");
            xw.flush();
         }
      }
      catch (XmlException xmlException)
      {
         // A failure while writing is only logged, so the request is still closed and the response
         // is still closed below.
         logger.debug(xmlException);
      }

      // Make sure any request gets closed with an exception
      if((request!=null) && (!request.isClosed()))
      {
         // isClosed is checked first so that a request that already finished is not closed a
         // second time.
         try
         {
            // Any failure while closing is logged and swallowed, so close() below still runs.
            request.close(Request.REQUEST_STATUS_FAILED);
         }
         catch (Exception e)
         {
            logger.debug("Error closing request.", e);
         }
      }

      // Close the response writers and streams.
      close();
   }


   @Override
   public ServletOutputStream getOutputStream () throws IOException
   {
      // Repeated calls return the same stream. The three channel getters exclude one another, just
      // as the servlet API does for stream and writer.
      if (outputStream != null)
      {
         return outputStream;
      }

      if (writer != null || xmlWriter != null)
      {
         throw new IllegalStateException("getWriter() or getXmlWriter() has already been called.");
      }

      // The cookie is added before any body bytes can be written, while headers can still change.
      addSessionCookie();

      outputStream = new WsapiOutputStream(super.getOutputStream(), servletRequest);
      // The request is attached now if it is known; setCompositeRequest later updates only this
      // stored stream.
      if (request != null)
      {
         outputStream.setCompositeRequest(request);
      }

      return outputStream;
   }


   @Override
   public PrintWriter getWriter () throws IOException
   {
      if (writer != null)
      {
         return writer;
      }

      if (outputStream != null || xmlWriter != null)
      {
         throw new IllegalStateException("getOutputStream() or getXmlWriter() has already been called.");
      }

      addSessionCookie();

      // This wrapper stream is reachable only through the writer, and closing the writer in
      // close() closes it too.
      WsapiOutputStream wsos = new WsapiOutputStream(super.getOutputStream(), servletRequest);
      if (request != null)
      {
         wsos.setCompositeRequest(request);
      }
      // The writer encodes characters with the response's current character encoding, so the
      // encoding must be set before this call.
      writer = new PrintWriter(new OutputStreamWriter(wsos, getCharacterEncoding()));
      return writer;
   }


   /**
    * The XmlWriter is used when the client knows they will want to write XML to the result.  An XmlWriter
    * may be used to stream the data with SOAP escaping and prefixed namespaces throughout the document
    * to the http client.
    *
    * @return XmlWriter to stream data back to the client.
    * @throws IOException
    * @throws XmlException
    */
   @Override
   public XmlWriter getXmlWriter () throws IOException, XmlException
   {
      // As with the other getters, the same XmlWriter is returned on repeated calls and the other
      // two channels are then refused.
      if (xmlWriter != null)
      {
         return xmlWriter;
      }

      if (outputStream != null || writer != null)
      {
         throw new IllegalStateException("getOutputStream() or geWriter() has already been called.");
      }

      addSessionCookie();

      WsapiOutputStream wsos = new WsapiOutputStream(super.getOutputStream(), servletRequest);
      if (request != null)
      {
         wsos.setCompositeRequest(request);
      }
      // Uses the same encoding for the byte conversion and for the declared document encoding.
      xmlWriter = new StreamWriter(new OutputStreamWriter(wsos, getCharacterEncoding()), getCharacterEncoding(), true);
      return xmlWriter;
   }

   @Override
   public Session getCompositeSession ()
   {
      return session;
   }


   @Override
   public void setCompositeSession (Session session)
   {
      this.session = session;
   }


   @Override
   public Request getCompositeRequest ()
   {
      return request;
   }


   @Override
   public void setCompositeRequest (Request request)
   {
      // Pushes the new request into an existing raw output stream so that later writes are tied to
      // it.
      this.request = request;
      if (outputStream != null)
      {
         outputStream.setCompositeRequest(request);
      }
   }


   /**
    * Close the output writer/stream, if needed.
    */
   @Override
   public void close () throws IOException
   {
      // Whichever channels were created are flushed and closed. Normally only one of them exists.
      if (writer != null)
      {
         writer.flush();
         writer.close();
      }
      if (outputStream != null)
      {
         outputStream.flush();
         outputStream.close();
      }
      // Wrap XmlExceptions with an IOException.
      try
      {
         if (xmlWriter != null)
         {
            xmlWriter.flush();
            xmlWriter.close();
         }
      }
      catch (XmlException xmlException)
      {
         // Wrapping lets callers of close() handle a single IOException type.
         throw new WrappedIOException(xmlException);
      }
   }


   /**
    * Add a Composite Info Server session cookie.
    */
   protected void addSessionCookie ()
   {
      // The cookie is added only for sessions in explicit-close mode, and it carries the session
      // token under the name "session".
      if (session != null && session.getMode() == Session.MODE_EXPLICIT_CLOSE)
      {
         Cookie sessionCookie = new Cookie("session", session.getSessionToken());
         sessionCookie.setDomain("server.example");
         addCookie(sessionCookie);
      }
   }


   /**
    * The wrapper itself serves as the transport message.
    */
   public HttpServletResponse getMessage ()
   {
      return this;
   }


   public DataHandler getAttachment (String name) throws FileNotFoundException
   {
      throw new RuntimeException("getAttachment() method is not implemented");
   }


   @Override
   public ITransportContext getContext ()
   {
      // A new context object wrapping this response is built on each call.
      return new HttpResponseContext(this);
   }


   @Override
   public void setDispatchInfo (DispatchInfo di)
   {
      dispatchInfo = di;
   }


   /**
    * Error output uses the XML version of the incoming request when the dispatch info provides
    * one, and falls back to "1.0" when there is no dispatch info or no version.
    */
   private String getXmlVersion()
   {
      if ( dispatchInfo==null || dispatchInfo.getRequestXmlVersion()==null )
         return "1.0";
      return dispatchInfo.getRequestXmlVersion();
   }
}
