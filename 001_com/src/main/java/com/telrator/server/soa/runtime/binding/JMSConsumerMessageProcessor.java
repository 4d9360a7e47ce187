/*
 * Builds the outbound JMS message for a consumer-side binding. It reads the current operation name
 * from the thread and looks up the cached consumer properties and the WsPort from the binding
 * extensions. It then picks a bytes or text message, applies priority, delivery mode, expiry and
 * timeout, adds the SOAP-over-JMS and operation-selector properties, and sets the payload. Held
 * resources are released before the username token is looked up; the token, when present, becomes
 * a Basic Authorization string property. Expiry and timeout are written onto the shared binding,
 * not onto the message.
 */
package com.telrator.server.soa.runtime.binding;

import com.telrator.common.security.CompositeSecurityException;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.WsOperation;
import com.telrator.server.repository.WsPort;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBinding;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBindingException;

import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

public class JMSConsumerMessageProcessor extends JMSAbstractMessageProcessor
{
    public JMSConsumerMessageProcessor(JMSBinding jmsBinding) {
        super( jmsBinding );
    }

    @Override
    protected Message createXMLJMSMessage( Session session, Object object )
    {
        Message jmsMessage = null;
        JMSConsumerProperties cprops = null;
        // Held resources are declared outside the try so the finally block can release whichever
        // ones were obtained, even when a later step throws.
        HeldResource<JMSConsumerProperties> jmsConsumerPropertiesHeldResource = null;
        HeldResource<WsPort> portHeldResource = null;

        try {
            String operationName = ExchangeTlv.getOperationNameInThread();
            // Consumer properties are only fetched for a known operation. With no operation name
            // cprops stays null, so the result is a text message with no priority, delivery mode,
            // expiry or timeout applied.
            if (operationName != null) {
                jmsConsumerPropertiesHeldResource = JMSBindingExtensionHelper.getConsumerProperties(binding);
                cprops = (jmsConsumerPropertiesHeldResource != null ? jmsConsumerPropertiesHeldResource.getResource() : null);
            }

            portHeldResource = JMSBindingExtensionHelper.getWsPort(binding);
            // A missing port is fatal here because both the binding profile type and the operation
            // selector come from it.
            if (portHeldResource == null) {
                throw new JMSBindingException("WsPort was not available in JMS binding extension");
            }

            // Detect if it's http binding (SOAP over JMS)
            String bindingProfileType = portHeldResource.getResource().getBindingProfileType();

            // check message type of operation
            String messageType = (cprops != null) ? cprops.getMessageType(operationName) : "Text";
            // Only the exact value Bytes selects a bytes message; null or any other type,
            // including the Text default, gives a text message.
            if (messageType != null && messageType.equals("Bytes")) {
                jmsMessage = session.createBytesMessage();
            } else {
                jmsMessage = session.createTextMessage();
            }

            if (cprops != null) {
                // set message priority
                jmsMessage.setJMSPriority(cprops.getPriority());

                // set message expiry
                if (cprops.getExpiry() > 0) {
                    // Expiry is stored on the binding as its time to live, not on the message;
                    // zero, meaning no expiration, leaves the binding value unchanged.
                    binding.setTimeToLive((int)cprops.getExpiry());
                }

                // set delivery mode
                jmsMessage.setJMSDeliveryMode(cprops.getDeliveryMode());

                // set timeout
                if (cprops.getTimeout(operationName) >= 0) {
                    // An operation with no stored entry reports a timeout of 0, so it takes this
                    // branch and sets a timeout of 0. The port default is used only when the
                    // operation's own timeout is negative.
                    binding.setTimeout((int)cprops.getTimeout(operationName));

                } else if (cprops.getDefaultTimeout() >= 0) {
                    binding.setTimeout((int)cprops.getDefaultTimeout());
                }
            }

            // If SOAP over JMS, set Content_Type and Mime_Version.
            if (bindingProfileType != null && "http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS".equals(bindingProfileType)) {
                // Matches the SOAP-over-JMS binding profile namespace; these two properties
                // describe the payload as UTF-8 XML.
                jmsMessage.setStringProperty("Content_Type", "application/xml;charset=\"utf-8\";agent=\"Composite\"");
                jmsMessage.setStringProperty("Mime_Version", "1.0");
            }

            //get the ws operation out of the port and use it to set the operation selector property
            for (Iterator iter = portHeldResource.getResource().getChildren(operationName).iterator(); iter.hasNext();) {
                // Only the first WsOperation child found under the operation name is used. Its
                // SOAP action goes into the property whose name the binding supplies.
                Resource child = (Resource) iter.next();
                if (child instanceof WsOperation) {
                    jmsMessage.setStringProperty(binding.getOperationSelectorPropertyName(), ((WsOperation)child).getSoapAction());
                    break;
                }
            }

            // set payload
            setMessagePayload(jmsMessage, object);

        } catch (JMSException excp) {
            // JMS failures from message creation or property setting are rethrown as the binding's
            // own unchecked exception.
            throw new JMSBindingException( "Unable to create JMS message for " + binding.getName(), excp );

        } finally {
            // Both releases run on success and on any exception, including the JMSBindingException
            // thrown for a missing port.
            if (jmsConsumerPropertiesHeldResource != null) jmsConsumerPropertiesHeldResource.release();
            if (portHeldResource != null) portHeldResource.release();
        }

        // Guards the username-token step below, which needs a message to write its header onto.
        if (jmsMessage == null) //if we did not create a jms message for some reason
        {
            throw new JMSBindingException( "Unable to create JMS message for " + binding.getName() );
        }

        // add username token to jmsMessage
        HeldResource<JMSUsernameToken> usernameTokenHeld = JMSBindingExtensionHelper.getUsernameToken(binding);
        if (usernameTokenHeld != null)
        {
            try
            {
                // The header carries the Basic form of the token with the password decrypted; a
                // token without a login yields an empty string.
                jmsMessage.setStringProperty("Authorization", usernameTokenHeld.getResource().toBasicString());
            }
            catch( JMSException e )
            {
                throw new RuntimeException( "Error creating authentication header for outbound JMS message", e );
            }
            catch( CompositeSecurityException e )
            {
                throw new RuntimeException( "Error creating authentication header for outbound JMS message", e );
            }
            finally
            {
                // Released whether or not the header could be written.
                usernameTokenHeld.release();
            }
        }
        return jmsMessage;
    }

    /**
     * This processor writes no operation name onto the message; the operation selector property
     * set in createXMLJMSMessage is the only operation marker it adds.
     */
    @Override
    public void setOperationName( String operationName, Message message )
    {
    }
}
