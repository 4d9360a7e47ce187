/*
 * Converts between in-memory payloads and JMS message bodies in XML form. setMessagePayload
 * accepts an OMElement, an array whose first element is used, or an exception rendered as a SOAP
 * fault. It prefixes an XML declaration if one is missing and writes the result as text or UTF-8
 * bytes. extractPayloadFromJMSMessage reads the body back from either message type, parses it with
 * DTDs disabled, and wraps the root element in a one-element array, the same shape
 * setMessagePayload accepts. getOperationName strips surrounding double quotes from the inherited
 * result.
 */
package com.telrator.server.soa.runtime.binding;

import com.telrator.server.soa.runtime.binding.jms.impl.JMSBinding;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBindingException;
import com.telrator.server.soa.runtime.binding.jms.provider.JMSMessageProcessorImpl;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;

public abstract class JMSAbstractMessageProcessor extends JMSMessageProcessorImpl implements IJMSBinding {

    protected JMSBinding binding;

    public JMSAbstractMessageProcessor(JMSBinding binding) {
        super(binding);
        this.binding=binding;
    }

    protected void setMessagePayload(Message msg, Object payload) throws JMSException {
        String xml=null;

        if (payload instanceof OMElement) {
            xml=payload.toString();
        } else if (payload instanceof Object[]) {
            // Only the first element is written. An empty array throws
            // ArrayIndexOutOfBoundsException. A null payload reaches the final else, where
            // payload.getClass() throws NullPointerException.
            xml=((Object[])payload)[0].toString();
        } else if (payload instanceof Exception) {
            StringBuffer sb=new StringBuffer();

            sb.append("<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>");
            sb.append("<soap:Body>");
            sb.append("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Server Exception</faultstring>");
            sb.append("<detail><composite:Exception xmlns:composite='http://www.telrator.com/soap/jms/2007'>");
            //
            // write the exception message followed by its chain of causes
            //
            sb.append(escapeXml(((Exception)payload).getLocalizedMessage()));
            // For an exception A caused by B caused by C, the detail becomes A's message followed
            // by " [ which caused by : B which caused by : C ]", where each cause is written via
            // toString and escaped.
            Throwable exp=(Exception)payload;
            if (exp.getCause()!=null) {
                sb.append(" [");
                for (; exp.getCause()!=null; exp=exp.getCause()) {
                    sb.append(" which caused by : "+escapeXml(String.valueOf(exp.getCause())));
                }
                sb.append(" ]");
            }
            sb.append("</composite:Exception></detail></soap:Fault>");
            sb.append("</soap:Body>");
            sb.append("</soap:Envelope>");

            xml=sb.toString();
        } else
            throw new JMSException("Payload type is not supported " + payload.getClass()+" for message type "+msg.getClass());

        // The declaration is only added when missing. It names utf-8, matching the encoding used
        // for BytesMessage bodies.
        if (!xml.startsWith("<?xml"))
            xml="<?xml version='1.0' encoding='utf-8' ?>"+xml;

        if (msg instanceof TextMessage)
            ((TextMessage)msg).setText(xml);
        else {
            // Any message that is not a TextMessage is treated as a BytesMessage.
            BytesMessage bm=(BytesMessage)msg;
            bm.writeBytes(xml.getBytes(Charset.forName("UTF-8")));
        }
    }

    public Object extractPayloadFromJMSMessage(Message msg) {
        try {
            XMLStreamReader parser=null;

            XMLInputFactory factory = XMLInputFactory.newInstance();
            // incoming messages must not resolve DTDs or external entities
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            parser = factory.createXMLStreamReader(new StringReader(extractXmlPayloadTextFromJMSMessage(msg)));
            StAXOMBuilder builder = new StAXOMBuilder(parser);
            OMElement omElement = builder.getDocumentElement();

            // The one-element array matches the Object[] branch in setMessagePayload, so an
            // extracted payload can be written back directly.
            return new Object[] { omElement };
        } catch (XMLStreamException e) {
            throw new JMSBindingException(e);
        } catch (JMSException e) {
            throw new JMSBindingException(e);
        }
    }

    public static String extractXmlPayloadTextFromJMSMessage(Message msg) throws JMSException {
        String xml=null;

        if (msg instanceof BytesMessage) {
            // Reads in 4096-byte chunks until readBytes returns -1; a 10000-byte body is read as
            // 4096, 4096 and 1808 bytes. The body is always decoded as UTF-8, whatever its
            // declaration says.
            byte[] tmp=new byte[4096];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for(int len=((BytesMessage)msg).readBytes(tmp,tmp.length); len!=-1; len=((BytesMessage)msg).readBytes(tmp,tmp.length))
                bos.write(tmp, 0, len);
            xml=new String(bos.toByteArray(), Charset.forName("UTF-8"));
        } else if (msg instanceof TextMessage) {
            xml=((TextMessage)msg).getText();
        } else
            throw new JMSBindingException("Invalid message type received in JMS consumer "+msg.getClass().getName());

        return xml;
    }

    /**
     * Escapes only &, < and >, which is enough for element content. A null input is turned into
     * the text "null", so "a<b & c" becomes "a&lt;b &amp; c".
     */
    private static String escapeXml(String s) {
        String text=String.valueOf(s);
        StringBuilder out=new StringBuilder(text.length());
        for (int i=0; i<text.length(); i++) {
            char c=text.charAt(i);
            if (c=='&') out.append("&amp;");
            else if (c=='<') out.append("&lt;");
            else if (c=='>') out.append("&gt;");
            else out.append(c);
        }
        return out.toString();
    }

    public String getOperationName(Message msg) {
        String op=super.getOperationName(msg);
        // A quoted SOAP action such as "\"urn:op\"" is returned as urn:op; unquoted values and
        // null pass through unchanged.
        if (op!=null && op.startsWith("\"") && op.endsWith("\""))
            return op.substring(1,op.length()-1);
        return op;
    }
}
