package com.telrator.server.soa.runtime.transport.jms;

import com.telrator.server.request.Request;
import com.telrator.server.session.Session;
import com.telrator.server.soa.runtime.transport.ITransportContext;
import com.telrator.server.soa.runtime.transport.ITransportMessage;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * An incoming message of the server's session and request, read through one of a reader, a byte
 * stream or an XML reader: once one is taken, asking for another fails.
 */
public abstract class AbstractReadOnlyCompositeMessage<T> implements ITransportMessage<T> {

	protected BufferedReader reader;
	protected InputStream inputStream;
	protected XmlReader xmlReader;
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
	 * @throws IllegalStateException when a view other than the one requested was taken already
	 */
	protected void validateStreamAndReader(Class<?> requested) {
		if ((reader != null && requested != BufferedReader.class)
			|| (inputStream != null && requested != InputStream.class)
			|| (xmlReader != null && requested != XmlReader.class)) {
			throw new IllegalStateException("The message is already read through another "
				+ (reader != null ? "reader" : inputStream != null ? "input stream" : "XML reader"));
		}
	}

	public void close() throws IOException {
		try {
			if (reader != null) {
				reader.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (xmlReader != null) {
				xmlReader.close();
			}
		} catch (XmlException e) {
			throw new IOException(e);
		}
	}
}
