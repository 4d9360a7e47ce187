/*
 * Provides a transport context for messages held as an object model, with no transport metadata
 * behind it. Only the SOAP action is kept. Each other getter returns null and each other setter
 * discards its argument, so values written through this context cannot be read back.
 */
package com.telrator.server.soa.runtime.transport.jms;

import com.telrator.server.soa.runtime.transport.ITransportContext;
import com.telrator.server.soa.runtime.transport.TransportContextReadException;
import com.telrator.server.soa.runtime.transport.TransportContextWriteException;

public class OMMessageContext<T> implements ITransportContext<T> {

	public static final String PROPERTY_FAULT_ADDRESS = "SOAPFaultTo";
	public static final String PROPERTY_SOAP_ACTION = "SOAPAction";
	public static final String PROPERTY_MIME_VERSION = "MIME_VERSION";
	public static final String PROPERTY_CONTENT_TYPE = "CONTENT_TYPE";

	/**
	 * These are the content types for SOAP 1.1, SOAP 1.2 and SOAP with attachments; the last one
	 * declares application/soap+xml as the type of its root part.
	 */
	public static final String CONTENT_TYPE_SOAP11 		= "text/xml";
	public static final String CONTENT_TYPE_SOAP12 		= "application/xml";
	public static final String CONTENT_TYPE_SWA 		= "multipart/related; type=application/soap+xml";

	/**
	 * This is the only state the class holds; it is null until setSoapAction stores a value.
	 */
	private String soapAction;

	@Override
	public String getContentType() throws TransportContextReadException {
		// No content type is stored, so this returns null and the setter below has no effect.
		return null;
	}

	@Override
	public void setContentType(String contentType)
			throws TransportContextWriteException {
	}

	@Override
	public String getSoapAction() throws TransportContextReadException {
		return soapAction;
	}

	@Override
	public void setSoapAction(String action)
			throws TransportContextWriteException {
		this.soapAction=action;
	}

	/**
	 * Character encoding and MIME version are not stored either, so their getters return null
	 * whatever was set.
	 */
	@Override
	public String getCharacterEncoding() throws TransportContextReadException {
		return null;
	}

	@Override
	public void setCharacterEncoding(String enc)
			throws TransportContextWriteException {
	}

	@Override
	public String getMimeVersion() throws TransportContextReadException {
		return null;
	}

	@Override
	public void setMimeVersion(String mimeVer)
			throws TransportContextWriteException {
	}

	@Override
	public String getUserAgent() throws TransportContextReadException {
		return null;
	}

	@Override
	public void setUserAgent(String userAgent)
			throws TransportContextWriteException {
	}

	/**
	 * Message and correlation IDs are not kept, so reads return null even after a set.
	 */
	@Override
	public String getMessageId() throws TransportContextReadException {
		return null;
	}

	@Override
	public void setMessageId(String mid) throws TransportContextWriteException {
	}

	@Override
	public String getCorrelationId() throws TransportContextReadException {
		return null;
	}

	@Override
	public void setCorrelationId(String mid)
			throws TransportContextWriteException {
	}

	/**
	 * No addressing is stored for any destination type T, so to, reply-to and fault-to each return
	 * null.
	 */
	@Override
	public T getTo() throws TransportContextReadException {
		return null;
	}

	@Override
	public void setTo(T dest) throws TransportContextWriteException {
	}

	@Override
	public T getReplyTo() throws TransportContextReadException {
		return null;
	}

	@Override
	public void setReplyTo(T dest) throws TransportContextWriteException {
	}

	@Override
	public T getFaultTo() throws TransportContextReadException {
		return null;
	}

	@Override
	public void setFaultTo(T dest) throws TransportContextWriteException {
	}

	@Override
	public <S> S getHeader(String key, Class<S> type)
			throws TransportContextReadException {
		// Headers and properties are neither looked up nor stored, and the type argument is
		// ignored. Because null comes back, callers cannot tell an absent value from one that is
		// not supported.
		return null;
	}

	@Override
	public <S> void setHeader(String key, S value)
			throws TransportContextWriteException {
	}

	@Override
	public <S> S getProperty(String key, Class<S> type)
			throws TransportContextReadException {
		return null;
	}

	@Override
	public <S> void setProperty(String key, S value)
			throws TransportContextWriteException {
	}

}
