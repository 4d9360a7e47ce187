/*
 * Subclasses supply the payload conversion; this base class reads and writes the operation name as
 * a string property of the message, copies that property's name from the binding once at
 * construction, and turns every JMSException into an unchecked JMSBindingException.
 */
package com.telrator.server.soa.runtime.binding.jms.provider;

import com.telrator.server.soa.runtime.binding.jms.impl.JMSBinding;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBindingException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Moves the operation name and the payload of a call into and out of JMS messages: the operation
 * name travels in the message property that the binding names.
 */
public abstract class JMSMessageProcessorImpl {

    protected String operationPropertyName;
    protected boolean xmlFormat;

    /**
     * Both settings are copied now, so later changes to the binding do not reach this processor.
     */
    public JMSMessageProcessorImpl(JMSBinding jmsBinding) {
        this.operationPropertyName = jmsBinding.getOperationSelectorPropertyName();
        this.xmlFormat = jmsBinding.isXMLFormat();
    }

    /**
     * Returns null when the message lacks the property, as JMS getStringProperty does.
     */
    public String getOperationName(Message message) {
        try {
            return message.getStringProperty(operationPropertyName);
        } catch (JMSException e) {
            throw new JMSBindingException(e);
        }
    }

    public void setOperationName(String operationName, Message message) {
        try {
            message.setStringProperty(operationPropertyName, operationName);
        } catch (JMSException e) {
            throw new JMSBindingException(e);
        }
    }

    /**
     * Builds the message through the subclass's createXMLJMSMessage.
     */
    public Message insertPayloadIntoJMSMessage(Session session, Object payload) {
        return createXMLJMSMessage(session, payload);
    }

    public abstract Object extractPayloadFromJMSMessage(Message message);

    protected abstract Message createXMLJMSMessage(Session session, Object payload);
}
