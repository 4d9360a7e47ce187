/*
 * Carries Value contents through SOAP messages as MTOM attachments. decode follows the XOP Include
 * child of a data element to its attachment in the SAAJ message, and gives the attachment stream
 * to the Value when the content type matches. Both encode methods wrap the Value in
 * ValueDataSource and register it as an attachment under a random content ID. They then write the
 * text "composite-cid:" plus that ID, with an xmlmime contentType attribute. One adds the part
 * straight to a SOAPMessage; the other goes through the outbound attachment map of a JAX-WS
 * MessageContext.
 */
package com.telrator.server.ws.mtom;

import com.telrator.common.ws.WSRuntimeException;
import com.telrator.common.ws.binding.soap.MTOMContentType;
import com.telrator.data.Value;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.dom.DomUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;

import org.w3c.dom.Element;

public class MTOMCoder 
{       
    private static final String XOP_LOCALNAME = "Include";
    private static final String XOP_NAMESPACEURI = "http://www.w3.org/2004/08/xop/include";
    private static final String COMPOSITE_CID = "composite-cid";
    private static final String CONTENT_TYPE = "contentType";
    
    /**
     * Requires dataElement to hold an XOP Include child. With one, the Value receives the
     * attachment stream only when the content types match, and is otherwise left unchanged.
     */
    public void decode(Value value, Element dataElement, SOAPMessage message, String mimeContentType) 
    {   
        Element includeElem = DomUtils.getFirstMatchingChildElement(dataElement, 
                new QName(XOP_NAMESPACEURI, XOP_LOCALNAME));
    
        // Without an Include child, control goes to the else branch and an error is thrown.
        if (includeElem != null) 
        {          
            InputStream inputStream = null;
           
            AttachmentPart attachPart = null;
            DataHandler dataHandler = null;
            try 
            {
                // SAAJ resolves the attachment from the reference carried by the element itself,
                // so includeElem must be a SOAPElement belonging to this message.
                attachPart = message.getAttachment((SOAPElement) includeElem);
                dataHandler = attachPart.getDataHandler();
                inputStream = dataHandler.getInputStream();
            } 
            catch (IOException e) {
                throw new WSRuntimeException(e);
            } 
            catch (SOAPException e) {
                throw new WSRuntimeException(e);
            }
                  
            // base types: binary, binary stream, string
            switch (value.getBaseType()) {
            case 257:
            case 258:            
            case 260:
                String actualContentType = dataHandler.getContentType();
                // The match is exact and case-sensitive: with mimeContentType "image/png", an
                // attachment typed "image/png" is taken, while "image/PNG" or "image/png; name=a"
                // is not. A null type never matches.
                if (actualContentType != null && actualContentType.equals(mimeContentType))         
                    value.setInputStream(inputStream);
                else
                {
                    try 
                    {
                        // The unmatched stream is closed here because nothing else holds it.
                        inputStream.close();
                    } 
                    catch (IOException e) {
                        // the stream is not used; a failed close changes nothing for the caller
                    }
                }
                return;
            default:
                throw new WSRuntimeException(1900002);
            }
        }
        else
            throw new WSRuntimeException(1900003);
    }

    
    /**
     * The part's content type is set explicitly because this ValueDataSource is built without one
     * and reports null.
     */
    public void encode(Value value, XmlWriter writer, SOAPMessage message, String mimeContentType)
            throws XmlException, SOAPException
    {
          DataSource ds = new ValueDataSource(value);
          DataHandler dataHandler = new DataHandler(ds);
          AttachmentPart attachPart = message.createAttachmentPart(dataHandler);
          String contentID = generateContentId();
          attachPart.setContentId(contentID);
          attachPart.setContentType(mimeContentType);
          message.addAttachmentPart(attachPart);
          writer.writeAttribute(CONTENT_TYPE,
                  "http://www.w3.org/2005/05/xmlmime",
                  mimeContentType);
          writer.writeCharacters(COMPOSITE_CID + ":" + contentID);       
    }
    
    /**
     * Unlike the SAAJ variant, the contentType attribute is written before the start tag of
     * elementName, and the data source itself carries the content type.
     */
    public void encode(QName elementName, Value value, XmlWriter writer, MessageContext context,
            MTOMContentType mimeContentType) throws XmlException
    {
        writer.writeAttribute(CONTENT_TYPE, "http://www.w3.org/2005/05/xmlmime", mimeContentType.toString());
        writer.writeStartElement(elementName.getLocalPart(), elementName.getNamespaceURI());
        
        Map<String, DataHandler> attachments = (Map<String, DataHandler>)context.get(MessageContext.OUTBOUND_MESSAGE_ATTACHMENTS);
        // An existing map is cleared rather than replaced, so after this call it holds only this
        // one attachment. A missing map is created and stored in the context.
        if (attachments == null) 
        {
            attachments = new HashMap<String,DataHandler>();
            context.put(MessageContext.OUTBOUND_MESSAGE_ATTACHMENTS, attachments);
        }
        else attachments.clear();
        
        DataSource ds = new ValueDataSource(value, mimeContentType.toString());
        DataHandler dataHandler = new DataHandler(ds);
       
        String contentId = generateContentId();
        attachments.put(contentId, dataHandler);
        
        writer.writeCharacters(COMPOSITE_CID + ":" + contentId);       
        writer.writeEndElement(elementName.getLocalPart(), elementName.getNamespaceURI());
        // Putting the map again also covers the case where it came from the context already.
        context.put(MessageContext.OUTBOUND_MESSAGE_ATTACHMENTS, attachments);
    }
    
    /**
     * A fresh Random yields a signed 64-bit value in decimal, which may begin with '-'. Uniqueness
     * among attachments is not checked.
     */
    private String generateContentId()
    {
        Random rnd = new Random();
        long rndLong = rnd.nextLong();
        return new Long(rndLong).toString();
    }
    
    /**
     * Read-only bridge from a Value to the activation DataSource that the attachment's DataHandler
     * reads from.
     */
    private static final class ValueDataSource implements DataSource 
    {
        public ValueDataSource(Value value) 
        {
            _value = value;
        }
        
        public ValueDataSource(Value value, String contentType) {
            _value = value;
            this.contentType = contentType;
        }

        @Override
        public InputStream getInputStream() throws IOException 
        {
            // Base types 257 and 260 build a new byte stream on every call, while 258 hands back
            // the Value's own stream.
            switch (_value.getBaseType()) 
            {
            case 257:
                return new ByteArrayInputStream(_value.getByteArray());               
            case 258:
                return _value.getInputStream();
            case 260:
                // The string form is sent as UTF-8 bytes.
                return new ByteArrayInputStream(_value.toString().getBytes("utf-8"));    
            default:
                throw new UnsupportedOperationException("Unsupported data type for MTOM: " + _value.getBaseType());
            }
        }

        @Override
        public OutputStream getOutputStream() throws IOException 
        {
            return null;
        }

        @Override
        public String getContentType() 
        {
            // Null when built with the single-argument constructor.
            return contentType;
        }

        @Override
        public String getName() 
        {
            return null;
        }

        private String contentType;
        private Value _value;
       
    }
}
