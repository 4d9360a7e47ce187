package com.telrator.server.soa.runtime.transport.jms;

import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * An incoming message of the server's session and request, read through one of a reader, a byte
 * stream or an XML reader: once one is taken, asking for another fails.
 */
public abstract class AbstractReadOnlyCompositeMessage<T> extends AbstractCompositeMessage<T> {

	protected BufferedReader reader;
	protected InputStream inputStream;
	protected XmlReader xmlReader;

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
