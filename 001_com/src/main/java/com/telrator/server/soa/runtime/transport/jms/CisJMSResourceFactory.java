/*
 * Adapts a pooled JMS connection source to the binding's JMSResourceFactory contract. init fetches
 * the binding's connector and gets a pool for it, registering this object as the pool's listener.
 * getConnection borrows connections from that pool. startConnection starts a stopped connection
 * after making sure a per-binding thread pool exists, and closeConnection stops the connection
 * again before returning it. Destination lookup and creation map sentinel names to null or to a
 * temporary queue. Pool failure and repair events stop and restart the service binding provider
 * given to setServiceBinding, and every connection or destination call needs init to have run
 * first.
 */
package com.telrator.server.soa.runtime.transport.jms;

import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.PoolException;
import com.telrator.common.pool.jms.JmsConnectionPool;
import com.telrator.common.pool.jms.JmsConnectionPoolFactory;
import com.telrator.common.pool.jms.JmsConnectionPoolListener;
import com.telrator.common.pool.jms.JmsPoolConstants;
import com.telrator.common.pool.jms.impl.CompositeJmsConnectionImpl;
import com.telrator.server.repository.Connector;
import com.telrator.server.soa.runtime.binding.HeldResource;
import com.telrator.server.soa.runtime.binding.JMSBindingExtensionHelper;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBinding;
import com.telrator.server.soa.runtime.binding.jms.provider.JMSResourceFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.naming.NamingException;

import org.apache.tuscany.sca.provider.ServiceBindingProvider;

public class CisJMSResourceFactory implements JMSResourceFactory, JmsConnectionPoolListener, JmsPoolConstants {

    private static Logger logger = Logger.getLogger(CisJMSResourceFactory.class);

    private JMSBinding jmsBinding;
    /**
     * Null until setServiceBinding is called; while it is null the pool error and repair callbacks
     * only log.
     */
    private ServiceBindingProvider serviceBindingProvider;
    /**
     * Assigned only by init; getConnection, closeConnection and lookupDestination all go through
     * it.
     */
    private JmsConnectionPool pool;

    public CisJMSResourceFactory(JMSBinding jmsBinding) {
        this.jmsBinding = jmsBinding;

        if (logger.isDebug()) {
            logger.debug("Starting JMS Resource Factory for binding " + jmsBinding.getName() +
                    " with destination " + jmsBinding.getDestinationName());
        }
    }

    public void init() throws PoolException, NamingException {
        // The connector is held only while the pool is obtained; the finally releases the hold
        // even when getPool throws.
        HeldResource<Connector> held_connector = JMSBindingExtensionHelper.getConnector(jmsBinding);
        try {
            Connector connector = held_connector.getResource();
            // Passing this registers the factory as the pool's listener, so pool events arrive at
            // the onPool methods below.
            this.pool =  JmsConnectionPoolFactory.getInstance().getPool(connector, this);
        } finally {
            held_connector.release();
        }
    }

    public void destroy() {
    }

    @Override
    public Connection getConnection() throws NamingException, JMSException {
        try {
            return pool.getConnection();
        } catch (PoolException e) {
            // PoolException is not a JMSException, so it is wrapped, keeping the original as the
            // linked exception for callers that inspect it.
            JMSException excp = new JMSException("Connection pool error");
            excp.setLinkedException(e);
            throw excp;
        }
    }

    private void createThreadPoolExecutor() {
        HeldResource<ThreadPoolExecutor> exechr = JMSBindingExtensionHelper.getThreadPoolExecutor(jmsBinding);
        // A non-null holder means an executor is already registered for this binding, so the else
        // branch only releases the hold taken by the lookup and the existing executor is reused.
        if (exechr == null) {
            int minThreads = NewConfig.getInteger("/server/webservices/communications/jms/minThreads");
            int maxThreads = NewConfig.getInteger("/server/webservices/communications/jms/maxThreads");
            int keepAlive = NewConfig.getInteger("/server/webservices/communications/jms/keepAliveTime");
            int workQueueSize = NewConfig.getInteger("/server/webservices/communications/jms/workQueueSize");
            // Fair bounded queue: producers blocked on it are served in FIFO order, and a
            // workQueueSize below 1 makes the constructor throw IllegalArgumentException.
            ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(workQueueSize, true);

            // With a bounded queue, threads beyond minThreads start only once the queue is full,
            // and tasks arriving when the queue is full and maxThreads are busy are rejected.
            // Example: min 2, max 10, queue 50 runs two threads until 50 tasks are waiting. Extra
            // threads that stay idle for keepAlive seconds end.
            ThreadPoolExecutor exec = new ThreadPoolExecutor(
                    minThreads,
                    maxThreads,
                    keepAlive, TimeUnit.SECONDS,
                    workQueue);
            JMSBindingExtensionHelper.addThreadPoolExecutor(jmsBinding, exec);
        } else {
            exechr.release();
        }
    }

    @Override
    public void startConnection(Connection compositeJmsConn) throws JMSException, NamingException {
        // The cast restricts this to CompositeJmsConnectionImpl connections; a connection that is
        // already running is left alone, so repeated calls do nothing.
        if (((CompositeJmsConnectionImpl) compositeJmsConn).isStopped()) {
            if (logger.isDebug()) {
                logger.debug("Created ThreadPool for " + jmsBinding.getName());
            }

            // create the ThreadPoolExecutor... we'll reuse this if we already created it previously
            createThreadPoolExecutor();

            // tell the internal connection it can start listening for messages
            compositeJmsConn.start();

            if (logger.isDebug()) {
                logger.debug("Started JMS connection for " + jmsBinding.getName());
            }
        }
    }

    @Override
    public void closeConnection(Connection compositeJmsConn) throws JMSException {
        if (logger.isDebug()) {
            logger.debug("Put JMS connection into connection pool for " + jmsBinding.getName());
        }

        // stop the connection before handing it back to the pool
        compositeJmsConn.stop();

        try {
            // The connection is already stopped at this point, even if handing it back to the pool
            // fails.
            pool.closeConnection(compositeJmsConn);
        } catch (PoolException e) {
            JMSException excp = new JMSException("Connection pool error");
            excp.setLinkedException(e);
            throw excp;
        }
    }

    @Override
    public Destination lookupDestination(String destName) throws NamingException {
        try {
            // Both sentinel names mean no destination and are answered with null without touching
            // the pool.
            if (("NORESPONSEDESTINATION".equals(destName)) || ("NODESTINATION".equals(destName))) {
                return null;
            } else {
                return pool.lookupDestination(destName);
            }
        } catch (Exception e) {
            // Any exception, unchecked ones included, is rewrapped as a NamingException with the
            // original kept as its root cause.
            NamingException excp = new NamingException("Connection pool error");
            excp.setRootCause(e);
            throw excp;
        }
    }

    @Override
    public Destination createDestination(Connection conn, String jndiName) throws NamingException {
        try {
            // Non-transacted, auto-acknowledge session used only to create the destination object.
            Session sess = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            try {
                if ("NORESPONSEDESTINATION".equals(jndiName)) {
                    // A temporary queue belongs to the connection, not the session, so it stays
                    // usable after the sess.close() below.
                    return sess.createTemporaryQueue();
                } else {
                    if (jndiName == null) {
                        return null;
                    } else {
                        return sess.createQueue(jndiName);
                    }
                }
            } finally {
                sess.close();
            }
        } catch (JMSException e) {
            throw new NamingException("Unable to create temporary destination: " + e.toString());
        }
    }

    private StringBuffer assembleNestedExceptionMessages(Exception e) {
        StringBuffer message = new StringBuffer();
        Throwable ex = e;

        String sep = System.getProperty("line.separator");
        while (ex != null) {
            if (message.length() > 0)
                message.append(sep);

            message.append(ex);
            if (ex.getCause() != null && ex.getCause() != ex) {
                ex = ex.getCause();
            } else {
                break;
            }
        }

        return message;
    }

    @Override
    public Class<? extends MessageListener> getMessageListenerClass() {
        return CisJMSBindingListener.class;
    }

    @Override
    public void setServiceBinding(ServiceBindingProvider serviceBindingProvider) {
        this.serviceBindingProvider = serviceBindingProvider;
    }


    //--------------------------------------------------------------------------
    // JmsConnectionPoolListener implementation
    //--------------------------------------------------------------------------

    @Override
    public void onPoolInitialized(String poolName) {
        logger.info("Pool initialized: " + poolName + " for binding " + jmsBinding.getName());
    }

    private void logException(String message, Throwable e) {
        // The message alone goes to the normal log; the stack trace is written only when debug
        // logging is on.
        logger.log(message);
        if (logger.isDebug()) {
            logger.debug(message, e);
        }
    }

    @Override
    public void onPoolDestroyed(String poolName) {
        logger.info("Pool destroyed: " + poolName + " for binding " + jmsBinding.getName());
    }

    @Override
    public void onPoolException(String poolName, Throwable exception) {
        logException("Pool error: " + poolName + " for binding " + jmsBinding.getName() + " : ", exception);

        // Stopping the provider halts its use of the failing pool until onPoolRepaired starts it
        // again.
        if (serviceBindingProvider != null) {
            serviceBindingProvider.stop();
        }
    }

    @Override
    public void onPoolRepaired(String poolName) {
        logger.info("Pool repaired: " + poolName + " for binding " + jmsBinding.getName());

        if (serviceBindingProvider != null) {
            serviceBindingProvider.start();
        }
    }

}
