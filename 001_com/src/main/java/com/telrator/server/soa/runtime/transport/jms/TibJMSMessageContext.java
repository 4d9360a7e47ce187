/*
 * Maps SOAP-over-JMS transport fields to named JMS message properties through the inherited
 * getProperty and setProperty: fault-to destination, SOAP action, MIME version and content type.
 * setContentType accepts only values that start with one of three SOAP content types. Character
 * encoding has no property of its own. For a TextMessage it reads as the default Java encoding;
 * for other messages it is parsed from the content type's charset. Setting it rewrites the content
 * type's charset only for a BytesMessage.
 */
package com.telrator.server.soa.runtime.transport.jms;

import com.telrator.server.soa.runtime.transport.SOAMessagingException;
import com.telrator.server.soa.runtime.transport.TransportContextReadException;
import com.telrator.server.soa.runtime.transport.TransportContextWriteException;
import com.telrator.server.soa.runtime.transport.common.ContentType;
import com.telrator.server.soa.runtime.transport.common.Encoding;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

public class TibJMSMessageContext
    extends JMSMessageContext
{
    /**
     * JMS property names under which each transport field is stored on the message.
     */
    public final static String PROPERTY_FAULT_ADDRESS = "SOAPFaultTo";
    public final static String PROPERTY_SOAP_ACTION = "SOAPAction";
    public final static String PROPERTY_MIME_VERSION = "MIME_VERSION";
    public final static String PROPERTY_CONTENT_TYPE = "CONTENT_TYPE";

    /**
     * Prefixes accepted by setContentType; it matches with startsWith, so parameters such as
     * charset or boundary may follow.
     */
    public final static String CONTENT_TYPE_SOAP11 = "text/xml";
    public final static String CONTENT_TYPE_SOAP12 = "application/soap+xml";
    public final static String CONTENT_TYPE_SWA = "multipart/related; type=application/soap+xml";

    public TibJMSMessageContext(Connection jmsConn, Session jmsSess, Message jmsMessage)
    {
        super(jmsConn, jmsSess, jmsMessage);
    }


    @Override
    public Destination getFaultTo()
        throws TransportContextReadException
    {
        return super.getProperty(PROPERTY_FAULT_ADDRESS, Destination.class);
    }


    @Override
    public void setFaultTo(Destination fromAddress)
        throws TransportContextWriteException
    {
    	super.setProperty(PROPERTY_FAULT_ADDRESS, fromAddress);
    }


    // Includes boundary info and, perhaps, "type=application/soap+xml" or "format=attachment"
    @Override
    public String getContentType()
        throws TransportContextReadException
    {
        return super.getProperty(PROPERTY_CONTENT_TYPE, String.class);
    }


    @Override
    public void setContentType(String contentType)
        throws TransportContextWriteException
    {
        // Example: "text/xml; charset=UTF-8" is stored, while null or "application/json" throws
        // before anything is written.
        if (contentType == null || 
        	!(contentType.startsWith(CONTENT_TYPE_SOAP11) ||
        	contentType.startsWith(CONTENT_TYPE_SOAP12) || 
        	contentType.startsWith(CONTENT_TYPE_SWA)))
        	throw new TransportContextWriteException("CONTENT_TYPE is invalid ["+contentType+"]");

    	super.setProperty(PROPERTY_CONTENT_TYPE, contentType);
    }


    @Override
    public String getSoapAction()
        throws TransportContextReadException
    {
        return super.getProperty(PROPERTY_SOAP_ACTION, String.class);
    }


    @Override
    public void setSoapAction(String action)
        throws TransportContextWriteException
    {
        super.setProperty(PROPERTY_SOAP_ACTION, action);
    }


    @Override
    public String getCharacterEncoding()
        throws TransportContextReadException
    {
        // A TextMessage carries characters, so any charset in its content type is ignored.
        if (jmsMessage instanceof javax.jms.TextMessage)
        	return Encoding.getDefaultJavaEncoding();
        
        // Some may contain ";"
        ContentType ct = null;
		try
		{
	        // ContentType splits off the parameters after the media type, so "text/xml;
	        // charset=UTF-8" yields the charset value.
	        ct = new ContentType(getContentType());
	        return ct.getCharset();
		}
		catch (SOAMessagingException e)
		{
			// One level of wrapping is removed, so the read exception carries the underlying cause
			// when there is one.
			Throwable wrappd = (e.getWrappedException() == null) ? e : e.getWrappedException();
			throw new TransportContextReadException(wrappd);
		}
    }


    @Override
    public void setCharacterEncoding(String enc)
        throws TransportContextWriteException
    {
        ContentType ct = null;

        // For any message that is not a BytesMessage this method does nothing.
        if (jmsMessage instanceof javax.jms.BytesMessage)
        {
            try
            {
            	String ctype = getContentType();
            	// With no content type yet, text/xml is used as the base, so the rebuilt value
            	// still passes setContentType's prefix check.
            	if (ctype == null)
            		ctype = CONTENT_TYPE_SOAP11;
            	
	            ct = new ContentType(ctype);
	            ct.setCharset(enc);

	            // Goes through setContentType, so the rebuilt value must still start with an
	            // accepted prefix or the write throws.
	            setContentType(ct.toString());
            }
    		catch (SOAMessagingException e)
    		{
    			Throwable wrappd = (e.getWrappedException() == null) ? e : e.getWrappedException();
    			throw new TransportContextWriteException(wrappd);
    		}
        }
    }


    @Override
    public String getMimeVersion()
        throws TransportContextReadException
    {
        return getProperty(PROPERTY_MIME_VERSION, String.class);
    }


    @Override
    public void setMimeVersion(String mimeVer)
        throws TransportContextWriteException
    {
        setProperty(PROPERTY_MIME_VERSION, mimeVer);
    }
}
