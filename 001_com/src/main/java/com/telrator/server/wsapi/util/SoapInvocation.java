package com.telrator.server.wsapi.util;

import com.telrator.data.coder.Base64Coder;
import com.telrator.server.wsapi.handlers.PartInfo;
import com.telrator.xml.XmlException;
import com.telrator.xml.soap.SoapConstants;
import com.telrator.xml.stream.StreamWriter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Posts one hand-built SOAP request over a raw socket and relays the raw reply. Call doRequest,
 * then doResponse, then close.
 */
public class SoapInvocation implements SoapConstants {
	String userName = null;
	String password = null;
	QName operation = null;
	String soapAddress = null;
	Socket socket = null;
	boolean needsWrapper = false;
	String SOAPAction = null;
	
	/**
	 * Defaults to an empty SOAPAction header and a wrapper element named after the operation.
	 */
	public SoapInvocation(String userName, String password, QName operation, String soapAddress) {
		this(userName, password, operation, soapAddress, "", true);
	}

	public SoapInvocation(String userName, String password, QName operation, String soapAddress, String SOAPAction, boolean needsWrapper) {
		this.userName = userName;
		this.password = password;
		this.operation = operation;
		this.soapAddress = soapAddress;
		this.needsWrapper = needsWrapper;
		this.SOAPAction = SOAPAction;
	}

	/**
	 * Sends a plain HTTP/1.0 POST with a SOAP request built from the given parts to the SOAP end point.
	 * @param parts A map of the SOAP parameters, keyed by element name as a String, with PartInfo values.
	 * @param out A PrintWriter that also receives (via a Multiplex Writer) everything sent, for debugging.
	 */
	public void doRequest(Map parts, PrintWriter out) { 
		try {
			String user_password = userName + ":" + password;
			// getBytes() here uses the platform default charset, not UTF-8.
			String encodedBytes =  Base64Coder.encode(user_password.getBytes());

			// Without an explicit port in the URL, the scheme's default port is used.
			URL url = new URL(soapAddress);
			int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
			InetAddress address = InetAddress.getByName(url.getHost()); 
				
			// The socket is kept in a field; doResponse reads the reply from it and close releases
			// it.
			if (address.equals(InetAddress.getLocalHost())) {
				socket = new Socket("localhost", port);
			} else {			
				socket = new Socket(address, port);
			}

			OutputStream socketOut = new BufferedOutputStream(socket.getOutputStream());

			MutliplexWriter mw = new MutliplexWriter();
			mw.add(new OutputStreamWriter(socketOut, "utf-8")); 
			mw.add(out);

			PrintWriter pw = new PrintWriter(mw);			
			pw.println("POST " + url.getPath() + " HTTP/1.0");
			pw.println("Host: " + url.getHost());
			pw.println("Content-Type: text/xml; charset=\"utf-8\"");
			pw.println("Authorization: Basic " + encodedBytes);
			String postData = getRequest(parts);
			// The length is counted in UTF-8 bytes because the socket writer encodes UTF-8. For
			// example, "café" is 4 chars but 5 bytes.
			pw.println("Content-Length: " + postData.getBytes("utf-8").length);
			pw.println("SOAPAction: " + SOAPAction);
			pw.println("User-Agent: Composite Information Server");
			pw.println("");
			// Headers are flushed before the body. The body then skips pw and goes straight to the
			// multiplexer.
			pw.flush();
			mw.write(postData);
			mw.flush();
		}
		catch (Throwable t) {
			// Failures, including connect errors, are printed to out and not rethrown, so only out
			// shows that the request failed.
			t.printStackTrace(out);
		}
	}

	/**
	 * Copies the raw HTTP response of the SOAP end point to the given writer.
	 *  
	 * @param parts Not used.
	 * @param out the PrintWriter to write the response.
	 */
	public void doResponse(Map parts, PrintWriter out) {
		try {

			// socket is null if doRequest was never called or could not connect. The resulting
			// error is printed to out.
			Reader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));

			char[] cbuf = new char[4096];
			int rc;
			// Reads until end of stream, so it relies on the server closing the connection after
			// its HTTP/1.0 reply. The status line and headers are copied too.
			while((rc = in.read(cbuf)) > 0) {
				out.write(cbuf, 0, rc);
			}
		}
		catch (Throwable t) {
			t.printStackTrace(out);
		}
	}

	/**
	 * Does nothing when no socket was opened or it is already closed.
	 */
	public void close() throws IOException {
		if (socket != null && ! socket.isClosed()) {
			socket.close();
		}
	}
	
	/**
	 * Returns a SOAP request with a simple wrapper if the needsWrapper flag is true and all parts of the Map as a simple start and stop element. Not a generic Document/Literal SOAP generator in any way, shape or form.
	 * @param parts the parts, keyed by element name, with PartInfo values
	 * @return the SOAP request document
	 */
	protected String getRequest(Map parts) throws IOException, XmlException {
		StringWriter s = new StringWriter();
		StreamWriter sw = new StreamWriter(s, "utf-8", true);
		sw.writeXmlDeclaration();
		sw.writeNamespace("soap-env", "http://schemas.xmlsoap.org/soap/envelope/");
		sw.writeStartElement("Envelope", "http://schemas.xmlsoap.org/soap/envelope/");
		sw.writeStartElement("Body", "http://schemas.xmlsoap.org/soap/envelope/");
		if (needsWrapper) {
			sw.writeStartElement(operation.getLocalPart(), operation.getNamespaceURI());
		}
		// Elements appear in the map's iteration order, so pass an ordered map when the service
		// expects a sequence.
		Iterator it = parts.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			PartInfo pi = (PartInfo) entry.getValue();
			if (pi.value != null) {
				// XML parts are inserted as they stand and must already be well-formed with their
				// own namespaces.
				if (pi.isXML) {						
					sw.writeRawCharacters(pi.value);
				}
				else {
					// Part elements take the operation's namespace even when no wrapper is
					// written.
					sw.writeElement((String)entry.getKey(), operation.getNamespaceURI(), pi.value);
				}
			}
			else {
				// A null value gives an empty element rather than omitting the part.
				sw.writeEmptyElement((String)entry.getKey(), operation.getNamespaceURI());
			}
		}
		if (needsWrapper) {
			sw.writeEndElement(operation.getLocalPart(), operation.getNamespaceURI());
		}
		sw.writeEndElement("Body", "http://schemas.xmlsoap.org/soap/envelope/");
		sw.writeEndElement("Envelope", "http://schemas.xmlsoap.org/soap/envelope/");
		sw.flush();
		return s.toString();
	}

	/**
	 * Passes each call to every added writer in the order they were added. An exception from one
	 * writer stops the remaining ones for that call. close closes every writer, including the
	 * caller's.
	 */
	class MutliplexWriter extends Writer {
	   
		private List streams = new ArrayList();
		
		public void add(Writer stream) {
			streams.add(stream);
		}
		
		public void write(char[] cbuf) throws IOException {
			for (int i = 0; i < streams.size(); i++) {
				((Writer)streams.get(i)).write(cbuf);
			}
		}
	   
		public void write(String str) throws IOException {
			for (int i = 0; i < streams.size(); i++) {
				((Writer)streams.get(i)).write(str);
			}
		}

		public void write(String str, int off, int len) throws IOException {
			for (int i = 0; i < streams.size(); i++) {
				((Writer)streams.get(i)).write(str, off, len);
			}
		}
	   
		public void write(char[] cbuf, int off, int len) throws IOException {
			for (int i = 0; i < streams.size(); i++) {
				((Writer)streams.get(i)).write(cbuf, off, len);
			}
		}
	   
		public void flush() throws IOException {
			for (int i = 0; i < streams.size(); i++) {
				((Writer)streams.get(i)).flush();
			}
		}
	   
		public void close() throws IOException  {
			for (int i = 0; i < streams.size(); i++) {
				((Writer)streams.get(i)).close();
			}
		}
	}
}
