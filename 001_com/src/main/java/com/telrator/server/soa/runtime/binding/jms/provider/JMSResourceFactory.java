/*
 * Declares what the JMS binding needs from a resource provider: connections to open, start and
 * close, destinations looked up in JNDI or created on a connection, and the listener class for
 * incoming messages.
 */
package com.telrator.server.soa.runtime.binding.jms.provider;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.naming.NamingException;

import org.apache.tuscany.sca.provider.ServiceBindingProvider;

/**
 * The JMS resources of one binding: its connections, its destinations and the listener that
 * receives its messages.
 */
public interface JMSResourceFactory {

    Connection getConnection() throws NamingException, JMSException;

    /**
     * A JMS connection delivers no messages until it is started.
     */
    void startConnection(Connection connection) throws JMSException, NamingException;

    void closeConnection(Connection connection) throws JMSException;

    Destination lookupDestination(String destName) throws NamingException;

    Destination createDestination(Connection connection, String jndiName) throws NamingException;

    Class<? extends MessageListener> getMessageListenerClass();

    void setServiceBinding(ServiceBindingProvider serviceBindingProvider);
}
