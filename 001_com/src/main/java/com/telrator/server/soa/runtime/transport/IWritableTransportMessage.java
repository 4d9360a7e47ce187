package com.telrator.server.soa.runtime.transport;

import com.telrator.server.soa.runtime.implementation.cis.dispatch.DispatchInfo;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Represents a writable transport message
 * 
 *
 */
public interface IWritableTransportMessage<D> extends ITransportMessage<D> {
	
	/**
	 * Return a PrintWriter for text based output.
	 * PrintWriter is useful if you do not have to support multipart; otherwise, either ask for the XmlWriter,
	 * or use an OutputStream.
	 * 
	 * @return PrintWriter, or null if none is available
	 * @throws IOException
	 */
	public PrintWriter getWriter() throws IOException;
	
	/**
	 * Return an OutputStream for binary output; use this if you are creating a multipart message for example.
	 * 
	 * @return OutputStream, or null if not available.
	 * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException;
	
	/**
	 * Returns an XmlWriter object for the payload.
	 * 
	 * @return An XmlWriter object
	 * @throws IOException
	 * @throws XmlException
	 */
	public XmlWriter getXmlWriter() throws IOException, XmlException;
	
	/**
	 * Applies dispatch information to the message.
	 * 
	 * @param info
	 */
	public void setDispatchInfo(DispatchInfo info); 

}
