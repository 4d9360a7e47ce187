/*
 * A JMSMessageContext variant that carries none of the SOAP transport fields. The content type,
 * SOAP action, character encoding and MIME version getters all return null, and each matching
 * setter ignores its argument. Connection, session and message go unchanged to the parent
 * constructor, and fault-to handling is inherited.
 */
package com.telrator.server.soa.runtime.transport.jms;

import com.telrator.server.soa.runtime.transport.TransportContextReadException;
import com.telrator.server.soa.runtime.transport.TransportContextWriteException;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;

public class WsifJMSMessageContext
	extends JMSMessageContext
{
	public WsifJMSMessageContext(Connection jmsConn, Session jmsSess, Message jmsMessage)
	{
		super(jmsConn, jmsSess, jmsMessage);
	}

	
	@Override
	public String getContentType()
		throws TransportContextReadException
	{
		return null;
	}

	/**
	 * The value is dropped, so a later getContentType still returns null.
	 */
	@Override
	public void setContentType(String contentType)
		throws TransportContextWriteException
	{
	}

	@Override
	public String getSoapAction()
		throws TransportContextReadException
	{
		return null;
	}

	/**
	 * The action is dropped, so getSoapAction keeps returning null.
	 */
	@Override
	public void setSoapAction(String action)
		throws TransportContextWriteException
	{
	}

	@Override
	public String getCharacterEncoding()
		throws TransportContextReadException
	{
		return null;
	}

	/**
	 * The encoding is dropped; no content type is rewritten, unlike the BytesMessage case in other
	 * contexts.
	 */
	@Override
	public void setCharacterEncoding(String enc)
		throws TransportContextWriteException
	{
	}

	@Override
	public String getMimeVersion()
		throws TransportContextReadException
	{
		return null;
	}

	@Override
	public void setMimeVersion(String mimeVer)
		throws TransportContextWriteException
	{
	}
}
