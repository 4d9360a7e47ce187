/*
 * Stands in for a pooled javax.jms Session, forwarding every Session call to the real session
 * except close, which does nothing. The real session is closed only through the package-private
 * _close, so callers can close this wrapper freely while the pool keeps the underlying session
 * alive. It also keeps the CompositeJmsConnectionImpl the session was made on.
 */
package com.telrator.common.pool.jms.impl;

import com.telrator.common.logging.Logger;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class CompositeJmsSessionImpl implements Session
{
    private static Logger logger = Logger.getLogger(CompositeJmsSessionImpl.class); 
    
    private Session jmsSession;
    
    /**
     * The connection wrapper the session came from, set once in the constructor.
     */
    private CompositeJmsConnectionImpl jmsConnection;

    
    CompositeJmsSessionImpl(CompositeJmsConnectionImpl connection, Session session)
    {
        jmsConnection = connection;
        jmsSession = session;
    }
    
    public BytesMessage createBytesMessage() throws JMSException
    {
        return jmsSession.createBytesMessage();
    }

    public MapMessage createMapMessage() throws JMSException
    {
        return jmsSession.createMapMessage();
    }

    public Message createMessage() throws JMSException
    {        
        return jmsSession.createMessage();
    }
    
    public ObjectMessage createObjectMessage() throws JMSException
    {
        return jmsSession.createObjectMessage();
    }

    public ObjectMessage createObjectMessage(Serializable serializable) throws JMSException
    {
        return jmsSession.createObjectMessage( serializable);
    }

    public StreamMessage createStreamMessage() throws JMSException
    {
        return jmsSession.createStreamMessage();        
    }

    public TextMessage createTextMessage() throws JMSException
    {
        return jmsSession.createTextMessage();
    }
    
    public TextMessage createTextMessage(String string) throws JMSException
    {
        return jmsSession.createTextMessage(string);
    }
    
    /**
     * For sessions made by DefaultJmsSessionFactory this reports false, and getAcknowledgeMode
     * reports AUTO_ACKNOWLEDGE, 1.
     */
    public boolean getTransacted() throws JMSException
    {        
        return jmsSession.getTransacted(); 
    }
    
    public int getAcknowledgeMode() throws JMSException
    {        
        return jmsSession.getAcknowledgeMode();
    }

    /**
     * Under JMS, commit and rollback on a non-transacted session throw IllegalStateException,
     * which passes through unchanged.
     */
    public void commit() throws JMSException
    {
        jmsSession.commit();
    }
    
    public void rollback() throws JMSException
    {
        jmsSession.rollback();
    }

    /**
     * Package-private path to the real close; per JMS, closing a session also closes its producers
     * and consumers.
     */
    void _close() throws JMSException
    {        
        jmsSession.close();
    }
    
    /**
     * The Composite JMS session is a "proxy" against the
     * real one ... it is not expected that this be called nor
     * closed - the Composite controls the creation and destruction
     * of the real one.
     */
    public void close() throws JMSException
    {
    }
    
    /**
     * Per JMS, redelivery restarts from the oldest unacknowledged message, and it applies only to
     * non-transacted sessions.
     */
    public void recover() throws JMSException
    {
        jmsSession.recover();
    }
    
    public MessageListener getMessageListener() throws JMSException
    {        
        return jmsSession.getMessageListener();
    }
    
    /**
     * The listener stays on the real session after close(), since close() does not reach it, so a
     * pooled session can carry it into its next use.
     */
    public void setMessageListener(MessageListener messageListener) throws JMSException
    {
        jmsSession.setMessageListener(messageListener);
    }
    
    public void run()
    {        
        jmsSession.run();
    }

    /**
     * Producers and consumers made here are not closed by this wrapper's close(); they stay open
     * on the real session until _close runs.
     */
    public MessageProducer createProducer(Destination destination) throws JMSException
    {        
        return jmsSession.createProducer(destination);
    }
    
    public MessageConsumer createConsumer(Destination destination) throws JMSException
    {        
        return jmsSession.createConsumer(destination);
    }
    
    public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException
    {
        return jmsSession.createConsumer(destination, messageSelector);
    }
    
    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException
    {
        return jmsSession.createConsumer(destination, messageSelector, noLocal);
    }
    
    public Queue createQueue(String queueName) throws JMSException
    {
        return jmsSession.createQueue(queueName);
    }
    
    
    public Topic createTopic(String topicName) throws JMSException
    {
        return jmsSession.createTopic(topicName);
    }

    /**
     * Durable subscriptions are tied to the client id of the underlying connection, the one
     * getClientID returns, not the factory-made m_clientId.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
    {        
        return jmsSession.createDurableSubscriber(topic, name);
    }
    
    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException
    {
        return jmsSession.createDurableSubscriber(topic, name, messageSelector, noLocal);
    }
    
    public QueueBrowser createBrowser(Queue queue) throws JMSException
    {        
        return jmsSession.createBrowser(queue);
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException
    {        
        return jmsSession.createBrowser(queue, messageSelector);
    }
    
    /**
     * Temporary destinations live as long as the real pooled connection, so they outlive a close()
     * of this wrapper.
     */
    public TemporaryQueue createTemporaryQueue() throws JMSException
    {
        return jmsSession.createTemporaryQueue();
    }
    
    public TemporaryTopic createTemporaryTopic() throws JMSException
    {
        return jmsSession.createTemporaryTopic();
    }
    
    /**
     * Per JMS, the name must be that of a durable subscription with no active subscriber.
     */
    public void unsubscribe(String name) throws JMSException
    {        
        jmsSession.unsubscribe(name);
    }
}
