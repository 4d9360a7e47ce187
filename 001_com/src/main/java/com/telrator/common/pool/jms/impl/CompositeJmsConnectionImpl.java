/*
 * Wraps one javax.jms Connection for pooling, forwarding most Connection calls unchanged while
 * keeping its own closed and stopped flags, a vendor code, a connector name, the pool it belongs
 * to and a factory-made client id. The connection factories build it, set the vendor, and consult
 * isClosed when the pool activates or deactivates it; DefaultJmsSessionFactory reaches the real
 * connection through the package-private _createSession. The flags change only through this
 * wrapper's stop, close and start, so calls made directly on the connection from
 * getBaseJmsConnection are not reflected in them.
 */
package com.telrator.common.pool.jms.impl;

import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolInvalidException;
import com.telrator.common.pool.PoolableKey;
import com.telrator.common.pool.jms.JmsPoolConstants;

import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

public class CompositeJmsConnectionImpl implements Connection, JmsPoolConstants
{
    private Connection jmsConnection = null;
    
    /**
     * Id assigned by the factory at creation; separate from getClientID, which asks the underlying
     * connection.
     */
    private String m_clientId = null;
    private int m_vendor;

    private static java.util.concurrent.atomic.AtomicInteger poolId = new java.util.concurrent.atomic.AtomicInteger(900000);
    
    private String m_connectorName = null;

    private Pool m_ownedPool = null;

    /**
     * Set only after the underlying close returns, so a close that throws leaves it false.
     */
    private boolean m_isClosed = false;

    /**
     * Starts true so that the first start() reaches the underlying connection.
     */
    private boolean m_isStopped = true;

    /**
     * Key for non-transacted AUTO_ACKNOWLEDGE sessions, the same mode DefaultJmsSessionFactory
     * creates.
     */
    static final SessionType DEFAULT_SESSION_TYPE = new SessionType();
    
    private static Logger logger = Logger.getLogger(CompositeJmsConnectionImpl.class); 
    
    CompositeJmsConnectionImpl(String clientId, Connection connection)
        throws PoolInvalidException
    {
        this.m_clientId = clientId;
        // Stays OTHER_VENDOR until a factory calls setVendor.
        this.m_vendor = JmsPoolConstants.OTHER_VENDOR;
        
        NewConfig.getInteger("/server/webservices/communications/jms/minThreads");
        NewConfig.getInteger("/server/webservices/communications/jms/maxThreads");
        NewConfig.getInteger("/server/webservices/communications/jms/workQueueSize");            
        jmsConnection = connection;         
    }

    public void stop() throws javax.jms.JMSException
    {
        // Every call forwards stop, even when already stopped; with no underlying connection only
        // the flag changes.
        if (jmsConnection != null) jmsConnection.stop();
        m_isStopped = true;
    }
    
    public void close() throws javax.jms.JMSException
    {
        if (jmsConnection != null) jmsConnection.close();
        m_isClosed = true;
    }
    
    public ConnectionConsumer createConnectionConsumer(javax.jms.Destination destination, java.lang.String messageSelector, javax.jms.ServerSessionPool serverSessionPool, int maxMessages) throws javax.jms.JMSException
    {
        return jmsConnection.createConnectionConsumer(destination, messageSelector, serverSessionPool, maxMessages);
    }
    
    public ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic, java.lang.String subscriptionName, java.lang.String messageSelector, javax.jms.ServerSessionPool serverSessionPool, int maxMessages) throws javax.jms.JMSException
    {
        return jmsConnection.createDurableConnectionConsumer(topic, subscriptionName, messageSelector, serverSessionPool, maxMessages);
    }
    
    
    /**
     * A failure in stop does not skip close; JMS exceptions are logged, never thrown.
     */
    public synchronized void destroy()
    {
        try {
            // With no underlying connection destroy does nothing and leaves both flags as they
            // were.
            if (jmsConnection != null) {
                try {
                    stop();
                }
                catch(javax.jms.JMSException e) {
                    logger.log("Unable to stop JMS connection", e);
                }
                close();
            }
        }
        catch(javax.jms.JMSException e) {            
            logger.log("Unable to destroy JMS connection", e);
        }
    }
    
    public boolean isClosed()
    {
        return m_isClosed;
    }
    
    public boolean isStopped()
    {
        return m_isStopped;
    }
    
    
    public void setVendor(int vendor)
    {        
        // Only 1 and 2 are kept; for example setVendor(7) or setVendor(0) stores 3, OTHER_VENDOR.
        if(vendor != JmsPoolConstants.SONIC_VENDOR && vendor != JmsPoolConstants.TIBCO_VENDOR)
            this.m_vendor = JmsPoolConstants.OTHER_VENDOR;        
        else
            this.m_vendor = vendor;        
    }
    
    public int getVendor()
    {
        return m_vendor;
    }

    public void setConnectorName(String connectorName)
    {
        this.m_connectorName = connectorName;
    }

    public String getConnectorName()
    {
        return m_connectorName;
    }

    public void setOwnedPool(Pool pool)
    {
        this.m_ownedPool = pool;
    }
    
    public Pool getOwnedPool()
    {
        return m_ownedPool;
    }
    
    public String getClientId()
    {
        return m_clientId;
    }

   
    public javax.jms.Session createSession(boolean transacted, int acknowledgeMode)
        throws javax.jms.JMSException
    {
        // Any failure, runtime exceptions included, becomes a JMSException with a fixed message
        // and the original cause linked.
        try
        {
            return jmsConnection.createSession(transacted, acknowledgeMode);
        } 
        catch (Exception e)
        {
            javax.jms.JMSException je = new javax.jms.JMSException("Error creating JMS session");
            je.setLinkedException(e);
            throw je;
        }        
    }

    /**
     * Package-private variant that lets the underlying exception through unchanged.
     */
    Session _createSession(boolean transacted, int acknowledgeMode)
        throws javax.jms.JMSException
    {        
        return jmsConnection.createSession(transacted, acknowledgeMode);
    }

    
    public java.lang.String getClientID()
        throws javax.jms.JMSException
    {
        // Reads the id from the underlying connection, not m_clientId.
        return jmsConnection.getClientID();    
    }

    public void setClientID(java.lang.String clientID)
        throws javax.jms.JMSException
    {        
        // Changes only the underlying connection's id; m_clientId keeps the factory value.
        jmsConnection.setClientID(clientID);
    }

    public javax.jms.ConnectionMetaData getMetaData()
        throws javax.jms.JMSException
    {
        return jmsConnection.getMetaData();
    }

    public javax.jms.ExceptionListener getExceptionListener()
        throws javax.jms.JMSException
    {
        return jmsConnection.getExceptionListener();
    }

    public void setExceptionListener(javax.jms.ExceptionListener exceptionListener)
        throws javax.jms.JMSException
    {
        jmsConnection.setExceptionListener(exceptionListener);     
    }

    public void start() throws javax.jms.JMSException
    {
        // The underlying start runs only while the flag says stopped, so repeated start calls
        // reach it once until the next stop.
        if (jmsConnection != null && m_isStopped) jmsConnection.start();
        m_isStopped = false;
    }
    
    public Connection getBaseJmsConnection()
    {
    	// Closing or stopping the returned connection directly leaves isClosed and isStopped
    	// unchanged.
    	return jmsConnection;
    }
    
    // Internal class used as pooling key
    
    static class SessionType
        implements PoolableKey
    {
        /**
         * Defaults describe a non-transacted AUTO_ACKNOWLEDGE session.
         */
        boolean isTx = false;
        int sessionType = javax.jms.Session.AUTO_ACKNOWLEDGE;
        
        public boolean equals(Object obj)
        {
            if(obj == null || !(obj instanceof SessionType))            
                return false;
            if(obj == this)
                return true;
            SessionType that = (SessionType)obj;
            // Equal exactly when both the transacted flag and the mode match, the same two fields
            // hashCode mixes.
            return this.isTx == that.isTx && this.sessionType == that.sessionType;
        }

        public int hashCode()
        {
            // With AUTO_ACKNOWLEDGE, which JMS defines as 1, a non-transacted key hashes to 1237 ^
            // 1 = 1236 and a transacted one to 31 ^ 1 = 30.
            int code = isTx ? 31 : 1237;
            // This is not a good hash code function but is good enough for the purposes
            code ^= sessionType;
            return code;
        }
    }
}
