package com.telrator.server.soa.runtime.transport.jms;

import com.telrator.common.logging.Logger;
import com.telrator.server.request.Request;
import com.telrator.server.session.Session;
import com.telrator.server.soa.runtime.transport.ITransportContext;
import com.telrator.server.soa.runtime.transport.ITransportMessage;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * An outgoing message of the server's session and request, written through one of a print writer,
 * a byte stream or an XML writer: once one is taken, asking for another fails.
 */
public abstract class AbstractWritableCompositeMessage<T> implements ITransportMessage<T> {

	protected static final Logger logger = Logger.getLogger(AbstractWritableCompositeMessage.class);
	/** The log of what is sent to clients. */
	protected static final Logger clientLogger = Logger.getLogger("client." + AbstractWritableCompositeMessage.class.getName());

	protected PrintWriter writer;
	protected OutputStream outputStream;
	protected XmlWriter xmlWriter;
	protected ITransportContext<T> context;
	private Session session;
	private Request request;

	public Session getCompositeSession() {
		return session;
	}

	public void setCompositeSession(Session session) {
		this.session = session;
	}

	public Request getCompositeRequest() {
		return request;
	}

	public void setCompositeRequest(Request request) {
		this.request = request;
	}

	public ITransportContext<T> getContext() {
		return context;
	}

	/**
	 * @throws IllegalStateException when a sink other than the one requested was taken already
	 */
	protected void validateStreamAndWriter(Class<?> requested) {
		if ((writer != null && requested != PrintWriter.class)
			|| (outputStream != null && requested != OutputStream.class)
			|| (xmlWriter != null && requested != XmlWriter.class)) {
			throw new IllegalStateException("The message is already written through another "
				+ (writer != null ? "writer" : outputStream != null ? "output stream" : "XML writer"));
		}
	}

	/** Flushes and closes whichever sink was taken; what was written stays readable. */
	public void close() throws IOException {
		try {
			if (xmlWriter != null) {
				xmlWriter.flush();
				xmlWriter.close();
			}
			if (writer != null) {
				writer.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (XmlException e) {
			throw new IOException(e);
		}
	}
}
