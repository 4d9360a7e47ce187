/*
 * Exposes an Axiom OMElement as a read-only transport message through a character reader, a byte
 * stream or an XML reader, paired with a context that keeps no transport metadata. Each accessor
 * caches what it builds and returns that object on later calls. Before its first build, each one
 * calls validateStreamAndReader with the kind requested.
 */
package com.telrator.server.soa.runtime.transport.jms;

import com.telrator.server.soa.runtime.transport.IReadOnlyTransportMessage;
import com.telrator.server.soa.runtime.transport.WrappedIOException;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.util.StAXReadertoXMLReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;

public class OMReadOnlyTransportMessage<T> extends AbstractReadOnlyCompositeMessage<T>
		implements IReadOnlyTransportMessage<T> {

	private OMElement omMessage;
	
	public OMReadOnlyTransportMessage(OMElement om) {
		this.omMessage=om;
		this.context = new OMMessageContext<T>();
	}
	
	
	@Override
	public BufferedReader getReader() throws IOException {
		if (reader!=null) {
			return reader;
		}
		validateStreamAndReader(BufferedReader.class);
		
		// Bytes are UTF-8, and this reader decodes them as UTF-8.
		reader=new BufferedReader(new InputStreamReader(getByteStream(), "UTF-8"));
		return reader;
	}

	private InputStream getByteStream() throws IOException {
		try {
			// toStringWithConsume serializes the element while consuming its underlying parser.
			// The text is then encoded as UTF-8 into an in-memory stream.
			return new ByteArrayInputStream(omMessage.toStringWithConsume().getBytes("UTF-8"));
		} catch (XMLStreamException e) {
			throw new WrappedIOException(e);
		}
	}
	

	@Override
	public InputStream getInputStream() throws IOException {
		if (inputStream != null) {
			return inputStream;
		}
		validateStreamAndReader(InputStream.class);

		this.inputStream=getByteStream();
		return inputStream;
	}

	@Override
	public XmlReader getXmlReader() throws IOException, XmlException {
		if (xmlReader != null) {
			return xmlReader;
		}
		validateStreamAndReader(XmlReader.class);

		// Pulls events straight from the element and adapts them to XmlReader, without serializing
		// to bytes first.
		this.xmlReader = new StAXReadertoXMLReader(omMessage.getXMLStreamReader());
		return xmlReader;
	}
}
