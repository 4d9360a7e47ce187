package com.telrator.server.soa.runtime.transport;

/**
 * Represents context for a transport message.
 * 
 *
 */
public interface ITransportContext<DESTINATION> {

	/**
	 * Retrieves the MIME data type of the message
	 * @return
	 * @throws TransportContextReadException
	 */
	public String getContentType() throws TransportContextReadException;
	/**
	 * Sets the MIME data type of the message
	 * 
	 * @param contentType
	 * @throws TransportContextWriteException
	 */
	public void setContentType(String contentType) throws TransportContextWriteException;
	
	/**
	 * Retrieve the SOAP Action
	 * 
	 * @return
	 * @throws TransportContextReadException
	 */
	public String getSoapAction() throws TransportContextReadException;
	/**
	 * Set the SOAP Action
	 * 
	 * @param soapAction
	 * @throws TransportContextWriteException
	 */
	public void setSoapAction(String soapAction) throws TransportContextWriteException;
	
	/**
	 * Retrieve the Character Encoding for this message, if applicable.
	 * 
	 * @return
	 * @throws TransportContextReadException
	 */
	public String getCharacterEncoding() throws TransportContextReadException;
	/**
	 * Set the Character Encoding for this message, if applicable
	 * 
	 * @param characterEncoding
	 * @throws TransportContextWriteException
	 */
	public void setCharacterEncoding(String characterEncoding) throws TransportContextWriteException;
	
	/**
	 * Retrieve the MIME version of this message, if applicable
	 * 
	 * @return
	 * @throws TransportContextReadException
	 */
	public String getMimeVersion() throws TransportContextReadException;
	/**
	 * Set the MIME version for this message, if applicable
	 * 
	 * @param mimeVersion
	 * @throws TransportContextWriteException
	 */
	public void setMimeVersion(String mimeVersion) throws TransportContextWriteException;
	
	/**
	 * Retrieve the UserAgent for this message, if applicable
	 * 
	 * @return
	 * @throws TransportContextReadException
	 */
	public String getUserAgent() throws TransportContextReadException;
	/**
	 * Set the UserAgent for this message, if applicable
	 * 
	 * @param userAgent
	 * @throws TransportContextWriteException
	 */
	public void setUserAgent(String userAgent) throws TransportContextWriteException;
	
	/**
	 * Retrieve the MessageId for this message, if applicable
	 * 
	 * @return
	 * @throws TransportContextReadException
	 */
	public String getMessageId() throws TransportContextReadException;
	/**
	 * Set the MessageId for this message, if applicable
	 * 
	 * @param messageId
	 * @throws TransportContextWriteException
	 */
	public void setMessageId(String messageId) throws TransportContextWriteException;
	
	/**
	 * Retrieve the CorrelationId for this message, if applicable
	 * 
	 * @return
	 * @throws TransportContextReadException
	 */
	public String getCorrelationId() throws TransportContextReadException;
	/**
	 * Set the CorrelationId for this message, if applicable
	 * 
	 * @param correlationId
	 * @throws TransportContextWriteException
	 */
	public void setCorrelationId(String correlationId) throws TransportContextWriteException;
	
	/**
	 * Get the 'To' information for this message, if applicable
	 * 
	 * @return
	 * @throws TransportContextReadException
	 */
	public DESTINATION getTo() throws TransportContextReadException;
	/**
	 * Set the 'To' information for this message, if applicable
	 * 
	 * @param to
	 * @throws TransportContextWriteException
	 */
	public void setTo(DESTINATION to) throws TransportContextWriteException;
	
	/**
	 * Get the 'ReplyTo' information for this message, if applicable
	 * @return
	 * @throws TransportContextReadException
	 */
	public DESTINATION getReplyTo() throws TransportContextReadException;
	/**
	 * Set the 'ReplyTo' information for this message, if applicable
	 * 
	 * @param replyTo
	 * @throws TransportContextWriteException
	 */
	public void setReplyTo(DESTINATION replyTo) throws TransportContextWriteException;
	
	/**
	 * Get the 'FaultTo' information for this message, if applicable
	 * 
	 * @return
	 * @throws TransportContextReadException
	 */
	public DESTINATION getFaultTo() throws TransportContextReadException;
	/**
	 * Set the 'FaultTo' information for this message, if applicable
	 * @param faultTo
	 * @throws TransportContextWriteException
	 */
	public void setFaultTo(DESTINATION faultTo) throws TransportContextWriteException;
	
	/**
	 * Get a HEADER value from the context
	 * 
	 * @param <S>
	 * @param key
	 * @param clazz
	 * @return
	 * @throws TransportContextReadException
	 */
	public <S> S getHeader(String key,Class<S> clazz) throws TransportContextReadException;
	/**
	 * Set a HEADER value on the context
	 * 
	 * @param <S>
	 * @param key
	 * @param value
	 * @throws TransportContextWriteException
	 */
	public <S> void setHeader(String key,S value) throws TransportContextWriteException;
	
	/**
	 * Get a PROPERTY value from the context
	 * 
	 * @param <S>
	 * @param key
	 * @param clazz
	 * @return
	 * @throws TransportContextReadException
	 */
	public <S> S getProperty(String key,Class<S> clazz) throws TransportContextReadException;
	/**
	 * Set a PROPERTY value on the context
	 * 
	 * @param <S>
	 * @param key
	 * @param value
	 * @throws TransportContextWriteException
	 */
	public <S> void setProperty(String key,S value) throws TransportContextWriteException;
}
