/*
 * Builds outbound JMS messages and unwraps inbound ones for a provider-side binding. Message type
 * and expiry come from one of two places. For a normal binding they come from the WsPort's
 * operations binding property, matched by the operation name held on the thread. For a binding
 * loaded from a bundle they come from the binding itself. The thread's operation name is cleared
 * once read. Incoming payloads are reduced to their first element, an Authorization header is
 * copied onto the XML payload's document, and the payload is rewrapped in a one-element array.
 */
package com.telrator.server.soa.runtime.binding;

import com.telrator.common.logging.Logger;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.server.repository.WsPort;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBinding;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBindingException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.axiom.om.OMElement;

public class JMSProviderMessageProcessor extends JMSAbstractMessageProcessor {
	Logger logger=Logger.getLogger(JMSProviderMessageProcessor.class);
    public JMSProviderMessageProcessor(JMSBinding jmsBinding) {
        super( jmsBinding );
    }

    @Override
    protected Message createXMLJMSMessage( Session session, Object object )
    {
        // The port is looked up on both paths but is only required when the binding is not from a
        // bundle.
        HeldResource<WsPort> port = JMSBindingExtensionHelper.getWsPort( binding );
        String messageType = null;
        long expiry = -1;

        if( !binding.isFromBundle() && port == null ) {
            throw new JMSBindingException( "WsPort not found in JMSBinding " + binding.getName() );
        }

        // Must be read before the clear below, which removes it for any later call on this thread.
        String operationName = ExchangeTlv.getOperationNameInThread();

        // message type and timeout need to come dynamically from JMS publish receive rule
        if( !binding.isFromBundle() ) {
            // Each entry is a map keyed by operationName, operationMessageType and
            // operationExpiry. The first entry whose name matches wins, and a missing expiry stays
            // -1. With a null operation name nothing matches, giving a text message and no expiry
            // change.
            List operationProperties = (List) port.getResource().getBindingproperty( "operations" );
            if( operationProperties != null ) {
                for( Iterator operationIterator = operationProperties.iterator(); operationIterator.hasNext(); ) {
                    Map operation = (Map) operationIterator.next();
                    if( operationName != null && operationName.equals( operation.get( "operationName" ) ) ) {
                        messageType = (String) operation.get( "operationMessageType" );
                        Long operationExpiry = (Long) operation.get( "operationExpiry" );
                        expiry = operationExpiry != null ? operationExpiry.longValue() : -1;
                        break;
                    }
                }
            }
        } else {
            messageType = binding.getMsgType();
            expiry = binding.getTimeToLive();
        }

        // clear operation name
        ExchangeTlv.clearOperationNameInThread();

        // create new message
        try {
            Message message = null;

            // Unlike the consumer side, any type containing Bytes, not just the exact word,
            // selects a bytes message.
            if( messageType != null && messageType.indexOf( "Bytes" ) > -1 ) {
                message = session.createBytesMessage();

            } else {
                message = session.createTextMessage();
            }

            // set payload
            setMessagePayload( message, object );

            // A value of -1 means no expiry was found, so the binding's time to live is left
            // alone; 0 and above are written to the binding.
            if( expiry >= 0 ) {
                binding.setTimeToLive( (int) expiry );
            }

            return message;

        } catch (JMSException excp) {
            throw new JMSBindingException( "Unable to create JMS message for " + binding.getName(), excp );

        } finally {
            // Release mirrors the requirement above: on the non-bundle path the port is known to
            // be non-null.
            if( !binding.isFromBundle() ) {
                port.release();
            }
        }
    }
    @Override
    public Object extractPayloadFromJMSMessage(Message message)
    {
    	// Example: a superclass payload of [element, other] becomes element here and is returned
    	// as [element]. An empty array is left as is and wrapped whole.
    	Object payload = super.extractPayloadFromJMSMessage(message);
    	try
    	{
    		if (payload instanceof Object[] && ((Object[])payload).length>0)
    		{
    			payload = ((Object[])payload)[0];
    		}
    		if (payload instanceof OMElement)
    		{
    			// The header is parsed into a token, which encrypts the password. toOMElement then
    			// writes the token back in Basic form on the element's owning document; with no
    			// owning document nothing is added.
    			String authHeader = message.getStringProperty("Authorization");
    			if (authHeader!=null)
    			{
    				 JMSUsernameToken tok = new JMSUsernameToken(authHeader);
    				 tok.toOMElement((OMElement)payload);
    			}
    		}
    	}
    	catch (JMSException e)
        {
            throw new JMSBindingException( "Unable to read credentials from JMS message for " + binding.getName(), e );
        }
        catch (CompositeSecurityException e)
        {
            throw new JMSBindingException( "Unable to read credentials from JMS message for " + binding.getName(), e );
        }
    	// Callers always get a single-element array, whatever shape the superclass returned.
    	return new Object[] { payload };
    }
}
