/*
 * Collects a response body in memory and can re-parse what was written into an Axiom OMElement.
 * Callers write through one of three sinks: a PrintWriter, a raw OutputStream or an XML writer.
 * Each is backed by a ByteArrayOutputStream, created on first request after a
 * validateStreamAndWriter check, and reused after that. getOMElement calls close(), builds a StAX
 * reader over the bytes of the first sink found (xmlWriter, then writer, then outputStream) and
 * caches the parsed element. sendError writes a SOAP 1.1 Fault through getWriter and then closes
 * any open composite request as failed.
 */
package com.telrator.server.soa.runtime.transport.jms;

import com.telrator.server.soa.runtime.core.ISessionErrorHandler;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.DispatchInfo;
import com.telrator.server.soa.runtime.transport.IWritableTransportMessage;
import com.telrator.server.soa.runtime.transport.WrappedIOException;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamWriter;
import com.telrator.server.request.Request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.xml.sax.SAXParseException;

public class OMWritableTransportMessage<T>
	extends AbstractWritableCompositeMessage<T>
	implements IWritableTransportMessage<T>, ISessionErrorHandler
{
	/**
	 * Parsed form of the written body, built once by getOMElement and returned unchanged on later
	 * calls.
	 */
	private OMElement omMessage;
	/**
	 * Source of the request's XML version for getXmlVersion; when it stays null, "1.0" is used.
	 */
	private DispatchInfo dispatchInfo;
	
	public OMWritableTransportMessage()
	{
		super();
		// Replaces the inherited context with an OMMessageContext.
		context = new OMMessageContext<T>();
	}
	
	public void setDispatchInfo(DispatchInfo di)
	{
		dispatchInfo = di;
	}
	

	public PrintWriter getWriter() throws IOException
	{
		// Repeated calls return the same writer, so text from several callers builds up in one
		// buffer.
		if (writer != null)
			return writer;
		
		// Confirm the client has not obtained the output stream already.
		validateStreamAndWriter(PrintWriter.class);

		// The ByteArrayPrintWriter keeps its byte buffer, so getXMLStreamReader can read the
		// written text back as UTF-8 bytes.
		writer = new ByteArrayPrintWriter(new ByteArrayOutputStream());
		return writer;
	}
	
	public OutputStream getOutputStream() throws IOException
	{
		if (outputStream != null)
			return outputStream;
		
		// Confirm the client has not obtained the writer already.
		validateStreamAndWriter(OutputStream.class);
		
		// Must stay a ByteArrayOutputStream, because getXMLStreamReader casts it back to get its
		// bytes.
		outputStream = new ByteArrayOutputStream();
		return outputStream;
	}
	
	public XmlWriter getXmlWriter() throws IOException, XmlException
	{
		if (xmlWriter != null)
			return xmlWriter;
	
		// Confirm the client has not obtained the writer or output stream already.
		validateStreamAndWriter(XmlWriter.class);

		// We must use our byte writer implementation so the written content can be
		// read back as a byte stream.
		xmlWriter = new ByteArrayStreamWriter(new ByteArrayPrintWriter(new ByteArrayOutputStream()),
			"UTF-8", true, getXmlVersion());

		return xmlWriter;
	}

	public OMElement getOMElement() throws IOException
	{
		if (omMessage != null)
			return omMessage;
		
		try
		{
			// When no sink was ever obtained, getXMLStreamReader returns null and that null is
			// what is passed here; XMLStreamException is rethrown as a WrappedIOException.
			StAXOMBuilder builder = new StAXOMBuilder(getXMLStreamReader());
			omMessage = builder.getDocumentElement();
			return omMessage;
		}
		catch (XMLStreamException e)
		{
			throw new WrappedIOException(e);
		}
	}

	// Using any existing stream/writer instance, create a stream reader.
	private XMLStreamReader getXMLStreamReader() throws IOException, XMLStreamException
	{
		// Close all streams or writers before getting a reader.
		close();
		
		// A new factory is created on every call.
		XMLInputFactory factory = XMLInputFactory.newInstance();
		XMLStreamReader parser = null;
		
		// Each sink has its own buffer, so the first non-null one in this order is read; if none
		// exists, the parser stays null.
		if (xmlWriter != null)
		{
			// The cast holds because getXmlWriter only ever assigns a ByteArrayStreamWriter.
			ByteArrayPrintWriter bawriter = ((ByteArrayStreamWriter)xmlWriter).getByteArrayPrintWriter();
			parser = factory.createXMLStreamReader(bawriter.getByteStream());
		}
		else if (writer != null)
		{
			// The cast holds because getWriter only ever assigns a ByteArrayPrintWriter.
			ByteArrayPrintWriter bawriter = (ByteArrayPrintWriter)writer;
			parser = factory.createXMLStreamReader(bawriter.getByteStream());
		}
		else if (outputStream != null)
		{
			// toByteArray takes a copy of the bytes written so far.
			ByteArrayInputStream bis = new ByteArrayInputStream(((ByteArrayOutputStream)outputStream).toByteArray());
			parser = factory.createXMLStreamReader(bis);
		}
		
		return parser;
	}

	
	/**
	 * StreamWriter that keeps a reference to its ByteArrayPrintWriter, so the XML it produced can
	 * be recovered as bytes.
	 */
	static class ByteArrayStreamWriter extends StreamWriter
	{
	    private ByteArrayPrintWriter writer;
	    
		/**
		 * User can specify if output should be prettyPrinted (indented).
		 * 
		 * @param writer    the matching writer for the byte stream
		 * @param encoding  the encoding the user wishes to use
		 * @param prettyPrint  True to indent the output.
		 */
		public ByteArrayStreamWriter(ByteArrayPrintWriter writer, String encoding, boolean prettyPrint)
		{
		    super(writer, encoding, prettyPrint);
		    this.writer = writer;
		}
		
		/**
		 * User can specify the XML version.
		 * @param version the XML version string
		 */
		public ByteArrayStreamWriter(ByteArrayPrintWriter writer, String encoding, boolean prettyPrint, String version)
		{
		    super(writer, encoding, prettyPrint, version);
		    this.writer = writer;
		}
		
		public ByteArrayPrintWriter getByteArrayPrintWriter()
	    {
	        return writer;
	    }
	}
	
	/**
	 * PrintWriter that encodes to UTF-8 into an in-memory buffer and exposes those bytes as an
	 * input stream.
	 */
	static class ByteArrayPrintWriter extends PrintWriter
	{
	    private ByteArrayInputStream bis;
		private ByteArrayOutputStream bos;

		public ByteArrayPrintWriter(java.io.ByteArrayOutputStream out)
		{
			// The OutputStreamWriter buffers characters, so they reach bos only after this writer
			// is flushed or closed.
			super(new java.io.OutputStreamWriter(out, java.nio.charset.Charset.forName("UTF-8")));
			bos = out;
		}
		
		public ByteArrayInputStream getByteStream()
		{
			// The snapshot is taken on the first call, and later calls return that same stream
			// even if more text was written since.
			if (bis != null)
				return bis;
			
			bis = new ByteArrayInputStream( bos.toByteArray() );
			return bis;
		}
	}

	
	public void sendError(int errorCode, String description) throws IOException
    {
		sendError(errorCode, description, null, false);
    }
	
	public void sendError(int errorCode, String description, boolean fault) throws IOException
    {
		sendError(errorCode, description, null, fault);
    }
	
	public void sendError(int errorCode, String description, Throwable throwable, boolean isFault) throws IOException
    {
		sendError(errorCode, description, throwable, isFault, null);
	}

	/**
	 * The three shorter overloads land here with a null fault code, a null throwable and isFault
	 * false, filling in only what each one omits.
	 */
	public void sendError(int errorCode, String description, Throwable throwable, boolean isFault, QName fcode)
			throws IOException
	{
		// An empty description counts as absent, so an empty faultstring element is written, or
		// the SAX message is used when a parse error is present.
		if ("".equals(description))
			description = null;

		clientLogger.log("Sending error response: errorCode=" + errorCode + " description='" + description + "'.");
		
		// Writes into the shared PrintWriter from getWriter, so the fault lands in the same buffer
		// as anything written through that writer.
		StreamWriter xw = new StreamWriter(getWriter(), "UTF-8", true, getXmlVersion());
		xw.setValidateElementTags(false);

		try
		{
			xw.writeXmlDeclaration();
			
			// Only when isFault is true is an envelope written; otherwise the XML declaration is
			// the only thing written.
			if (isFault)
			{
				xw.writeStartElement("Envelope", "http://schemas.xmlsoap.org/soap/envelope/");
				xw.writeStartElement("Body", "http://schemas.xmlsoap.org/soap/envelope/");
				xw.writeStartElement("Fault", "http://schemas.xmlsoap.org/soap/envelope/");
				
				if (fcode == null)
				{
					// Without an explicit code, 500 maps to soap Server and any other code, such
					// as 400, maps to soap Client.
					if (errorCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
						xw.writeElement("faultcode", null, xw.getPrefixedName("Server", "http://schemas.xmlsoap.org/soap/envelope/"));
					else
						xw.writeElement("faultcode", null, xw.getPrefixedName("Client", "http://schemas.xmlsoap.org/soap/envelope/"));
				}
				else
				{
					// The fault code's namespace is written before the prefixed code that uses it.
					if (fcode.getNamespaceURI() != null)
						xw.writeNamespace(fcode.getNamespaceURI());
					
					xw.writeElement("faultcode", null, xw.getPrefixedName(fcode.getLocalPart(), fcode.getNamespaceURI()));
				}
				
				SAXParseException saxError = null;
				// A parse error is found either as the throwable itself or one level down as its
				// cause; in the second case throwable is replaced so the detail shows the parse
				// error's stack.
				if (throwable instanceof SAXParseException)
					saxError = (SAXParseException)throwable;
				else if (throwable != null && throwable.getCause() != null && throwable.getCause() instanceof SAXParseException)
				{
					saxError = (SAXParseException)throwable.getCause();
					throwable = saxError;
				}
					
				if (saxError != null)
				{
					StringBuffer buf = new StringBuffer("Invalid XML");
					
					if (saxError.getLineNumber() != -1 || saxError.getColumnNumber() != -1)
						buf.append(" at line:" + saxError.getLineNumber() + " column:" + saxError.getColumnNumber()+".");
					
					// The caller's description wins over the parser message, giving for example
					// "Invalid XML at line:3 column:7. bad tag".
					if (description != null)
						buf.append(" ").append(description);
					else if (saxError.getMessage() != null)
						buf.append(" ").append(saxError.getMessage());
					
					description = buf.toString();
				}
				
				if (description == null)
					xw.writeEmptyElement("faultstring", null);
				else
					xw.writeElement("faultstring", null, description);

				// Include the stack trace of the error, if any, in the detail element.
				if (throwable == null)
				{
					xw.writeEmptyElement("detail", null);
				}
				else
				{
					xw.writeStartElement("detail", null);
					xw.writeStartElement("exception", null);						
					StringWriter sw = new StringWriter();
					// The full stack trace text becomes the character content of detail/exception.
					throwable.printStackTrace(new PrintWriter(sw, true));
					xw.writeCharacters(sw.toString());
					xw.writeEndElement("exception", null);
					xw.writeEndElement("detail", null);
				}
				
				xw.writeEndElement("Fault", "http://schemas.xmlsoap.org/soap/envelope/");
				xw.writeEndElement("Body", "http://schemas.xmlsoap.org/soap/envelope/");
				xw.writeEndElement("Envelope", "http://schemas.xmlsoap.org/soap/envelope/");
				xw.flush();
			}
		}
		catch (XmlException e)
		{
			// XML write errors are only logged at debug level, and the composite request below is
			// still closed.
			logger.debug(e);
		}
		
		// If not already closed, close the composite request.
		if (getCompositeRequest() != null && !getCompositeRequest().isClosed())
		{
			try
			{
				// Failures here are logged and not thrown, so sendError still returns normally.
				getCompositeRequest().close(Request.REQUEST_STATUS_FAILED);
			}
			catch (Exception e)
			{
				logger.debug("Error closing request.", e);
			}
		}
	}
	
	private String getXmlVersion()
	{
		// Falls back to "1.0" unless the dispatch info supplies a request XML version.
		String xmlversion = "1.0";
		if (dispatchInfo != null && dispatchInfo.getRequestXmlVersion() != null)
			xmlversion = dispatchInfo.getRequestXmlVersion();
		
		return xmlversion;
	}
}
