package com.telrator.server.soa.runtime.transport.jms;

import com.telrator.common.logging.Logger;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * An outgoing message of the server's session and request, written through one of a print writer,
 * a byte stream or an XML writer: once one is taken, asking for another fails.
 */
public abstract class AbstractWritableCompositeMessage<T> extends AbstractCompositeMessage<T> {

	protected static final Logger logger = Logger.getLogger(AbstractWritableCompositeMessage.class);
	/** The log of what is sent to clients. */
	protected static final Logger clientLogger = Logger.getLogger("client." + AbstractWritableCompositeMessage.class.getName());

	protected PrintWriter writer;
	protected OutputStream outputStream;
	protected XmlWriter xmlWriter;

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
