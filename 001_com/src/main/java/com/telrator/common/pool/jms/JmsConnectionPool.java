/*
 * Keeps a pool of JMS connections for an ordered list of connectors, working against one active
 * connector at a time. init looks up that connector's ConnectionFactory through JNDI, proves a
 * connection can be opened, wraps the factory and asks PoolManager for a pool; getConnection and
 * closeConnection then check connections out and in. Every checked-out connection reports broker
 * failures to onException, which destroys the pool, tells listeners and starts a daemon timer
 * task. That task advances to the next connector when one remains and calls repair until init
 * succeeds or its attempts run out. A null m_Pool is the shared "needs repair" state and is read
 * and written under the instance lock, while the listener list has its own lock.
 */
package com.telrator.common.pool.jms;

import com.telrator.cdms.datasource.jms.JmsConstants;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolException;
import com.telrator.common.pool.PoolInvalidException;
import com.telrator.common.pool.PoolManager;
import com.telrator.common.pool.PoolableFactory;
import com.telrator.common.pool.PoolableKey;
import com.telrator.common.pool.jms.impl.AbstractJmsConnectionFactory;
import com.telrator.common.pool.jms.impl.CompositeJmsConnectionImpl;
import com.telrator.common.pool.jms.impl.DefaultJmsConnectionFactory;
import com.telrator.common.pool.jms.impl.SonicConnectionFactory;
import com.telrator.common.pool.jms.impl.TibcoConnectionFactory;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.security.EncryptionManager;
import com.telrator.server.pool.PoolEventHandlerImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * This class maintains a pool of JMS connections obtained using the specified
 * connector.
 */
public class JmsConnectionPool implements ExceptionListener, JmsConstants {

    private static Logger logger = Logger.getLogger(JmsConnectionPool.class);

    /**
     * Defaults that replace configured zeros: pool sizes and timeout in init, interval
     * (milliseconds, as Timer uses) and try count in reconnect. DEFAULT_POOL_TIMEOUT is also the
     * value passed when destroying the pool.
     */
    private static final int DEFAULT_MIN_POOL_SIZE = 1;
    private static final int DEFAULT_MAX_POOL_SIZE = 100;
    private static final long DEFAULT_POOL_TIMEOUT = 300L;
    private static final long DEFAULT_RECONNECT_INTERVAL = 20000;
    private static final int DEFAULT_RECONNECT_TRY_COUNT = 1;

    /**
     * Null before init, after onException and after destroy; needsRepair, checkPool and repair
     * treat null as an unusable pool. Read and written only under this object's lock.
     */
    private Pool<Connection> m_Pool;

    /**
     * Id under which PoolManager registers the pool; onException destroys the pool by this id, and
     * repair re-creates it under the same id.
     */
    private int m_PoolId;

    /**
     * Built once from the connector list; its string names the pool in PoolManager, and the key
     * object itself is passed to checkOut.
     */
    private PoolableConnectionKey m_PoolName;

    /**
     * Connectors in fallback order; must be non-null and non-empty, since setPoolName reads the
     * first entry.
     */
    private JmsConnectorInfo[] m_Connectors;

    /**
     * Index of the connector that init uses; tryNextConnector only moves it forward, so once the
     * last connector is reached every retry stays there.
     */
    private AtomicInteger m_ActiveConnectorIndex;

    /**
     * Raw factory from the latest init, kept for checkConnection and getConnectionFactory; the
     * pool itself uses the wrapper built from it.
     */
    private ConnectionFactory m_connectionFactory;

    /**
     * Guarded by its own monitor rather than the instance lock, so listeners can be added or
     * removed while init holds the pool lock.
     */
    private List<JmsConnectionPoolListener> m_PoolListeners;

    /**
     * Pool key that compares by name alone, so two keys built from the same connector list are
     * equal.
     */
    private static class PoolableConnectionKey implements PoolableKey {
        private String name;

        public PoolableConnectionKey(String name) {
            this.name = name;
        }

        public int hashCode() {
            return name.hashCode();
        }

        public boolean equals(Object anObject) {
            if (anObject == this) {
                return true;
            }
            if (anObject != null && anObject instanceof PoolableConnectionKey) {
                PoolableConnectionKey that = (PoolableConnectionKey)anObject;
                // Two null names count as equal; when this name is null and the other is not, both
                // checks fall through to false.
                if (name == null && that.name == null) { return true; }
                if (name != null) { return name.equals(that.name); }
            }
            return false;
        }

        public String get() {
            return name;
        }
    }

    /**
     * Package-private, so only code in this package, such as JmsConnectionPoolFactory, creates
     * pools. The assert runs only when assertions are enabled, and setPoolName needs m_Connectors
     * already set.
     */
    JmsConnectionPool(int poolId, JmsConnectorInfo[] connectors) {
        m_PoolListeners = new ArrayList<JmsConnectionPoolListener>();
        assert (connectors != null && connectors.length > 0);
        m_Connectors = connectors;
        m_PoolId = poolId;
        setPoolName();
        m_ActiveConnectorIndex = new AtomicInteger(0);
    }

    /**
     * check the connection to make sure we have a valid connection from the
     * connection factory.
     * 
     * @throws PoolException
     */
    private void checkConnection() throws PoolException {
        // Opens and immediately closes one connection from m_connectionFactory, so it must run
        // after that field is set. A null connection is turned into a JMSException so that both
        // failure kinds surface as one PoolException.
        Connection conn = null;
        try {
            conn = m_connectionFactory.createConnection();
            if (conn == null) {
                throw new javax.jms.JMSException("Cannot initialize connection pool, create connection returns null.");
            }
            conn.close();
        } catch (JMSException e) {
            throw new PoolException("Cannot initialize connection pool: ", e);
        }
    }

    /**
     * Initializes the pool from the active connector.
     * 
     * @throws PoolException
     * @throws NamingException
     */
    synchronized void init() throws PoolException, NamingException {
        // Fails when the index is past the end of the connector list; otherwise the active
        // connector's factory is looked up, tested and wrapped before a new pool is registered.
        if (m_ActiveConnectorIndex.get() >= m_Connectors.length) {
            throw new PoolException("Unable to activate connector #" + m_ActiveConnectorIndex + " from total of "
                + m_Connectors.length + " connectors in pool " + m_PoolName, null);
        }
        JmsConnectorInfo connector = getActiveConnector();

        ConnectionFactory connectionFactory = createConnectionFactory(connector);
        // Stored before the wrapper is chosen, because checkConnection reads the field rather than
        // this local.
        m_connectionFactory = connectionFactory;

        // The concrete factory class name picks a vendor-specific wrapper, and any unmatched class
        // gets DefaultJmsConnectionFactory. Each wrapper receives the connector's JNDI user and
        // password and is handed to the pool as its PoolableFactory.
        AbstractJmsConnectionFactory factory;
        if (connectionFactory.getClass().getName().equals("progress.message.jclient.ConnectionFactory")
            || connectionFactory.getClass().getName().equals("progress.message.jclient.QueueConnectionFactory")) {
            factory = new SonicConnectionFactory(connectionFactory, connector.getJndiUser(),
                connector.getJndiPassword());
        } else if (connectionFactory.getClass().getName()
            .equals("com.tibco.tibjms.naming.TibjmsFederatedQueueConnectionFactory")) {
            factory = new TibcoConnectionFactory(connectionFactory, connector.getJndiUser(),
                connector.getJndiPassword());
        } else {
            factory = new DefaultJmsConnectionFactory(connectionFactory, connector.getJndiUser(),
                connector.getJndiPassword());
        }

        // Make sure that a JMS connection can be created with the created connection factory.
        checkConnection();

        // create the poolsize.
        int minPoolSize = connector.getMinpool();
        // The configured maximum is raised by one before the zero check, so a configured 10 gives
        // 11, a configured 0 gives 1, and the default of 100 applies only to a configured -1.
        int maxPoolSize = connector.getMaxpool() + 1;
        int poolTimeout = connector.getPoolTimeout();
        // A configured zero minimum means 1 connection, and a zero timeout means 300.
        if (minPoolSize == 0) {
            minPoolSize = DEFAULT_MIN_POOL_SIZE;
        }
        if (maxPoolSize == 0) {
            maxPoolSize = DEFAULT_MAX_POOL_SIZE;
        }
        if (poolTimeout == 0) {
            poolTimeout = (int)DEFAULT_POOL_TIMEOUT;
        }

        // Called again by repair after onException, reusing the id that onException released
        // through PoolManager.destroyPool.
        m_Pool = PoolManager.getInstance().createPool(m_PoolId, m_PoolName.get(), (PoolableFactory)factory, 0,
            minPoolSize, maxPoolSize, poolTimeout, PoolEventHandlerImpl.getInstance());
    }

    /**
     * Destroys the pool if present and clears it, so needsRepair then returns true and a later
     * repair can rebuild it. Listeners get onPoolDestroyed even when the pool was already null,
     * and they are called while the instance lock is still held.
     */
    synchronized void destroy() {
        if (m_Pool != null) {
            m_Pool.destroy(DEFAULT_POOL_TIMEOUT);
        }
        m_Pool = null;
        firePoolDestroyed(m_PoolName.get());
    }

    /**
     * Holds the factory from the latest init call, including one that then failed its connection
     * check.
     */
    public ConnectionFactory getConnectionFactory() {
        return m_connectionFactory;
    }

    public void addPoolListener(JmsConnectionPoolListener poolListener) {
        if (logger.isDebug()) {
            logger.debug("Adding pool listener for " + m_PoolName + " class " + poolListener.getClass().getName()
                + " threadName: " + Thread.currentThread().getName());
        }
        synchronized (m_PoolListeners) {
            if (logger.isDebug()) {
                logger.debug("Listener list size: " + m_PoolListeners.size());
            }
            // Listeners are compared with equals, so adding the same listener twice keeps one
            // entry.
            if (!m_PoolListeners.contains(poolListener)) {
                m_PoolListeners.add(poolListener);
            }
        }
    }

    public void removePoolListener(JmsConnectionPoolListener poolListener) {
        synchronized (m_PoolListeners) {
            if (logger.isDebug()) {
                if (!m_PoolListeners.contains(poolListener)) {
                    logger.debug("Pool listeners does not contain " + m_PoolName + " class "
                        + poolListener.getClass().getName() + " threadName: " + Thread.currentThread().getName());
                } else {
                    logger.debug("Removing pool listener from " + m_PoolName + " class "
                        + poolListener.getClass().getName() + " threadName: " + Thread.currentThread().getName());
                }
                logger.debug("Listener list size: " + m_PoolListeners.size());
            }

            // Removing a listener that was never added leaves the list unchanged.
            m_PoolListeners.remove(poolListener);
        }
    }

    private void firePoolInitialized(String poolName) {
        List<JmsConnectionPoolListener> poolListeners;
        synchronized (m_PoolListeners) {
            // TODO: see if we really need to copy this
            // It is preferable to rather synchronize the whole block
            poolListeners = new ArrayList<JmsConnectionPoolListener>(m_PoolListeners);
        }
        // The loop runs over the snapshot outside the lock. A listener can therefore add or remove
        // listeners from its callback without a ConcurrentModificationException and without
        // blocking other threads' registrations.
        for (JmsConnectionPoolListener poolListener : poolListeners) {
            poolListener.onPoolInitialized(poolName);
        }
    }

    private void firePoolDestroyed(String poolName) {
        List<JmsConnectionPoolListener> poolListeners;
        synchronized (m_PoolListeners) {
            // TODO: see if we really need to copy this
            // It is preferable to rather synchronize the whole block
            poolListeners = new ArrayList<JmsConnectionPoolListener>(m_PoolListeners);
        }
        for (JmsConnectionPoolListener poolListener : poolListeners) {
            poolListener.onPoolDestroyed(poolName);
        }
    }

    private void firePoolException(String poolName, Throwable exception) {
        List<JmsConnectionPoolListener> poolListeners;
        synchronized (m_PoolListeners) {
            // TODO: see if we really need to copy this
            // It is preferable to rather synchronize the whole block
            poolListeners = new ArrayList<JmsConnectionPoolListener>(m_PoolListeners);
        }
        for (JmsConnectionPoolListener poolListener : poolListeners) {
            poolListener.onPoolException(poolName, exception);
        }
    }

    private void firePoolRepaired(String poolName) {
        List<JmsConnectionPoolListener> poolListeners;
        synchronized (m_PoolListeners) {
            // TODO: see if we really need to copy this
            // It is preferable to rather synchronize the whole block
            poolListeners = new ArrayList<JmsConnectionPoolListener>(m_PoolListeners);
        }
        for (JmsConnectionPoolListener poolListener : poolListeners) {
            poolListener.onPoolRepaired(poolName);
        }
    }

    /**
     * @return the JNDI context of the connector, or null if no context factory
     *         or provider URL is configured
     * @throws NamingException
     */
    private InitialContext createInitialContext(JmsConnectorInfo connector) throws NamingException {
        // Returns null, which both lookups treat as "no JNDI", when either the context factory or
        // the provider URL is null or blank after trimming.
        if (connector.getJndiContextFactory() == null || connector.getJndiProviderUrl() == null
            || connector.getJndiContextFactory().trim().length() <= 0
            || connector.getJndiProviderUrl().trim().length() <= 0) {
            return null;
        }
        Properties props = new Properties();
        props.setProperty("java.naming.factory.initial", connector.getJndiContextFactory().trim());
        props.setProperty("java.naming.provider.url", connector.getJndiProviderUrl().trim());
        // Extra JNDI properties are added after the two standard keys, so entries with the same
        // keys replace them; the credentials set below in turn replace any same-named entries from
        // the map.
        props.putAll(connector.getJndiProperties());

        // Pass the JNDI credentials, decrypting the password.
        try {
            String user = connector.getJndiUser();
            // The principal is set only for a non-empty user, and the password only alongside it.
            // The stored password is decrypted first, and a decryption failure becomes a
            // NamingException.
            if (user != null && user.length() > 0) {
                props.setProperty("java.naming.security.principal", user);
                String password = connector.getJndiPassword();
                if (password != null && password.length() > 0) {
                    password = EncryptionManager.decrypt(password);
                    props.setProperty("java.naming.security.credentials", password);
                }
            }
        } catch (CompositeSecurityException excp) {
            throw new NamingException("Invalid JNDI password");
        }
        return new InitialContext(props);
    }

    private ConnectionFactory createConnectionFactory(JmsConnectorInfo connector) throws NamingException {
        InitialContext context = createInitialContext(connector);
        ConnectionFactory factory = null;
        String factoryName = null;
        // The queue factory name wins when both are set; names are trimmed, and a blank name
        // counts as not set.
        if (connector.getQueueConnectionFactory() != null && connector.getQueueConnectionFactory().trim().length() > 0) {
            factoryName = connector.getQueueConnectionFactory().trim();
        } else if (connector.getTopicConnectionFactory() != null
            && connector.getTopicConnectionFactory().trim().length() > 0) {
            factoryName = connector.getTopicConnectionFactory().trim();
        }

        // With neither name set, the connector is unusable, and lookup stops here even if JNDI is
        // configured.
        if (factoryName == null) {
            throw new NamingException("No QueueConnectionFactory or TopicConnectionFactory found in connector "
                + connector.getName());
        }

        // Without a JNDI context no lookup happens and null is returned.
        if (context != null) {
            factory = (ConnectionFactory)context.lookup(factoryName);
        }

        return factory;
    }

    /**
     * Get the current connector.
     */
    private JmsConnectorInfo getActiveConnector() {
        return m_Connectors[m_ActiveConnectorIndex.get()];
    }

    /**
     * Increment the connector index.
     * 
     * @return: true if we point to a new connector.
     */
    private boolean tryNextConnector() {
        // compareAndSet advances only if no other thread moved the index since it was read, so two
        // racing callers move it by one step in total. At the last connector it returns false and
        // the index stays; with three connectors at index 2, the check 3 > 3 fails and nothing
        // changes.
        int current = m_ActiveConnectorIndex.get();
        if (m_Connectors.length > current + 1 && m_ActiveConnectorIndex.compareAndSet(current, current + 1)) {
            if (logger.isInfo()) {
                logger.log("Trying next connector in the group: " + getActiveConnector().getName());
            }
            return true;
        }
        return false;
    }

    /**
     * Set the pool name based on connectorgroup information.
     */
    private void setPoolName() {
        // The name is the first connector's group in brackets, followed by each connector name
        // after a comma. Group G with connectors A and B gives [G],A,B, and a null group gives
        // [<NoGroup>],A,B.
        StringBuilder sb = new StringBuilder();

        sb.append("[");
        sb.append(m_Connectors[0].getGroupname() != null ? m_Connectors[0].getGroupname() : "<NoGroup>");
        sb.append("]");

        for (JmsConnectorInfo c : m_Connectors) {
            sb.append("," + (c.getName()));
        }

        m_PoolName = new PoolableConnectionKey(sb.toString());
    }

    /**
     * verify if the pool is available. If Pool is not available - throw an
     * exception.
     */
    private synchronized void checkPool() throws PoolInvalidException {
        // Before throwing, and only when info logging is on, the method logs the id and
        // description of every pool PoolManager holds; getPools yields Integer ids that are looked
        // up one by one.
        if (m_Pool == null) {
            logger.log("Invalid Pool : " + m_PoolName);
            if (logger.isInfo()) {
                for (Iterator li = PoolManager.getInstance().getPools().iterator(); li.hasNext();) {
                    Integer poolId = (Integer)li.next();
                    Pool pool = PoolManager.getInstance().getPool(poolId);
                    logger.info(pool.getId() + " " + pool.toString());
                }
            }
            throw new PoolInvalidException("Pool " + m_PoolName + " not initialized", null);
        }
    }

    /**
     * check if the underlying pool is not initialized or invalid.
     */
    public synchronized boolean needsRepair() {
        return m_Pool == null;
    }

    public Connection getConnection() throws PoolException, JMSException {
        return getConnection(false);
    }

    /**
     * 
     * @return A JMS Connection from the pool
     * @throws PoolException
     * @throws JMSException
     */
    public Connection getConnection(boolean baseJmsConnection) throws PoolException, JMSException {
        if (logger.isDebug()) {
            logger.debug("Getting connection for " + m_PoolName + " threadName: " + Thread.currentThread().getName());
        }
        Pool<Connection> pool;
        // Only the pool reference is read under the lock; checkOut runs outside it, so a slow
        // checkout does not hold up repair or onException.
        synchronized (this) {
            checkPool();
            pool = m_Pool;
        }

        if (logger.isDebug()) {
            logger.debug("Getting JMS connection for " + m_PoolName);
        }

        Connection compositeJmsConn = pool.checkOut(m_PoolName);
        if (compositeJmsConn == null) {
            throw new PoolException("Unable to create JMS connection", null);
        }
        // Every checked-out connection reports failures to this pool, which is how a broken broker
        // link reaches onException.
        compositeJmsConn.setExceptionListener(this);
        if (!baseJmsConnection) {
            return compositeJmsConn;
        } else {
            // The cast relies on the pool's factory producing CompositeJmsConnectionImpl
            // instances.
            return ((CompositeJmsConnectionImpl)compositeJmsConn).getBaseJmsConnection();
        }
    }

    /**
     * checkin the JMS Connection back in to the pool.
     * 
     * @param conn
     * @throws PoolException
     */
    public void closeConnection(Connection conn) throws PoolException {
        if (logger.isDebug()) {
            logger.debug("Closing Connection for " + m_PoolName + " threadName: " + Thread.currentThread().getName());
        }
        Pool<Connection> pool;
        synchronized (this) {
            // Check-in needs a live pool; while m_Pool is null this throws PoolInvalidException.
            checkPool();
            pool = m_Pool;
        }
        pool.checkIn(conn);
    }

    /**
     * return a destination for the specific name. If JNDI does not know the
     * name, a queue is created on the fly using a pooled connection.
     * 
     * @param destName
     * @throws NamingException
     * @throws JMSException
     * @throws PoolException
     */
    public Destination lookupDestination(String destName) throws NamingException, JMSException, PoolException {
        if (logger.isDebug()) {
            logger.debug("Looking up destination using " + m_PoolName + " threadName: "
                + Thread.currentThread().getName());
        }
        // Uses the active connector's JNDI settings, with a new context on each call.
        JmsConnectorInfo connector = getActiveConnector();

        InitialContext context = createInitialContext(connector);
        Destination dest = null;
        // A pooled connection is taken even when there is no JNDI context; in that case the method
        // returns null and only the check-in in the finally block runs.
        Connection connection = getConnection();
        try {
            if (context != null) {
                try {
                    try {
                        dest = (Destination)context.lookup(destName);
                    } catch (NameNotFoundException e) {
                        dest = null;
                    }
                    if (dest == null) {
                        // The queue object comes from a short-lived session on the pooled
                        // connection, which is closed right after the queue is made.
                        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                        dest = session.createQueue(destName);
                        session.close();
                    } else if ((connection instanceof QueueConnection && !(dest instanceof Queue))
                        || (connection instanceof TopicConnection && !(dest instanceof Topic))) {
                        // A queue connection with a non-queue destination, or a topic connection
                        // with a non-topic one, is rejected; connections of neither type skip this
                        // check.
                        throw new NamingException("Connection factory type and destination type mismatch");
                    }
                } finally {
                    context.close();
                }
            }
        } finally {
            try {
                if (connection != null) {
                    // The connection goes back into the pool even when the lookup or type check
                    // fails. A check-in failure is rethrown wrapped and replaces any exception
                    // already in flight.
                    closeConnection(connection);
                }
            } catch (PoolException e) {
                throw new PoolException("JMSConnectionPool: Unable to close connection", e);
            }
        }
        return dest;
    }

    /**
     * return a destination for the specific name. The destination is created on
     * the fly - so the caller does not need to verify
     * 
     * @param destName
     * @throws NamingException
     * @throws JMSException
     * @throws PoolException
     */
    public Destination lookupDestination(String destName, Connection connection, Session session)
        throws NamingException, JMSException, PoolException {
        if (logger.isDebug()) {
            logger.debug("Looking up destination using " + m_PoolName + " threadName: "
                + Thread.currentThread().getName());
        }
        // Without both a caller connection and a session, this falls back to the overload that
        // borrows a pooled connection.
        if (connection == null || session == null) {
            return lookupDestination(destName);
        }

        JmsConnectorInfo connector = getActiveConnector();

        InitialContext context = createInitialContext(connector);
        Destination dest = null;
        if (context != null) {
            try {
                try {
                    dest = (Destination)context.lookup(destName);
                } catch (NameNotFoundException e) {
                    dest = null;
                }
                if (dest == null) {
                    // The queue is created with the caller's session, so no pooled connection is
                    // touched and the session stays open.
                    dest = session.createQueue(destName);
                } else if ((connection instanceof QueueConnection && !(dest instanceof Queue))
                    || (connection instanceof TopicConnection && !(dest instanceof Topic))) {
                    throw new NamingException("Connection factory type and destination type mismatch");
                }
            } finally {
                context.close();
            }
        }
        return dest;
    }

    /**
     * repair just looks to see if the pool is available or not. If not, it
     * tries to initialize it as/when a request comes.
     * 
     * @throws PoolException
     * @throws NamingException
     */

    public void repair() throws PoolException, NamingException {
        String connectorName = getActiveConnector().getName();
        boolean repaired = false;
        // Only the caller that finds the pool null reinitializes it; a concurrent caller waits on
        // the lock, then sees the rebuilt pool and does nothing.
        synchronized (this) {
            if (m_Pool == null) {
                if (logger.isInfo()) {
                    logger.info("Repairing connector " + connectorName);
                }
                // If init throws, repaired stays false, no repair event fires, and the exception
                // reaches the caller with the pool still null.
                init(); // Reinitialize connection
                repaired = true;
            }
        }
        // Listeners are told outside the lock, so a listener may call back into this pool.
        if (repaired) {
            firePoolRepaired(m_PoolName.get());
        }
    }

    /**
     * Restart the connector. This will destroy the connection pool.
     */
    public void onException(JMSException e) {
        // Registered on every checked-out connection, so several connections may report the same
        // outage; the null check under the lock lets only the first call destroy the pool.
        String connectorName = getActiveConnector().getName();
        boolean destroyed = false;
        synchronized (this) {
            if (logger.isInfo()) {
                logger.log("Connection lost with the JMS broker, stopping the connector " + connectorName, e);
            }
            if (m_Pool != null) {
                // Removes the pool by id from PoolManager; the pool's name is still read for
                // logging before the field is cleared.
                PoolManager.getInstance().destroyPool(new Integer(m_PoolId));
                if (logger.isInfo()) {
                    logger.info("Destroyed pool " + m_PoolId + " " + m_Pool.getName() + " threadId: "
                        + Thread.currentThread().getId() + " threadName: " + Thread.currentThread().getName());
                }
                m_Pool = null;
                destroyed = true;
            }
        }

        // Listeners hear every reported exception, including those that arrive after the pool is
        // already gone.
        firePoolException(m_PoolName.get(), e);

        // Reconnect timers.
        int initialWait = NewConfig.getInteger("/server/webservices/communications/jms/reconnectWaitTime");
        int delay = NewConfig.getInteger("/server/webservices/communications/jms/reconnectInterval");
        int numberOfAttempts = NewConfig.getInteger("/server/webservices/communications/jms/reconnectTryCount");
        // Only the call that destroyed the pool starts a reconnect timer.
        if (!destroyed) {
            return;
        }
        reconnect(initialWait, delay, numberOfAttempts);
    }

    /**
     * Each call creates its own daemon Timer named after the pool, so the timer does not keep the
     * JVM alive; the task cancels that timer itself on success or when its attempts run out.
     */
    private void reconnect(long delay, long period, int repeatCount) {
        String connectorName = getActiveConnector().getName();
        Timer reconnectTimer = new Timer("JMSReconnecTimer-" + m_PoolName.get(), true);
        // A zero period becomes 20000 ms and a zero count becomes 1; Timer.schedule would reject a
        // zero period with IllegalArgumentException.
        if (period == 0) {
            period = DEFAULT_RECONNECT_INTERVAL;
        }
        if (repeatCount == 0) {
            repeatCount = DEFAULT_RECONNECT_TRY_COUNT;
        }
        // Fixed-delay schedule: the first run comes after the initial wait, then one run per
        // period. With a wait of 0, interval 0 and count 3, runs start at once and repeat every
        // 20000 ms; three attempts are made and the fourth run cancels the timer.
        reconnectTimer.schedule(new JmsReconnectTimerTask(connectorName, reconnectTimer, repeatCount), delay, period);
    }

    /**
     * Runs on the timer's thread. Each run spends one attempt, moves to the next connector when
     * one is left, and calls repair, cancelling its timer once the pool is live.
     */
    private class JmsReconnectTimerTask extends TimerTask {

        private final String connectorName;
        private final Timer reconnectTimer;
        private final int retryDelay = 10;
        /**
         * Overwritten by the constructor; counts the attempts left, and a run that finds it at
         * zero cancels the timer.
         */
        private int retryRounds = 10; // Default number of re-tries.

        public JmsReconnectTimerTask(String connectorName, Timer reconnectTimer, int retryRounds) {
            this.connectorName = connectorName;
            this.reconnectTimer = reconnectTimer;
            this.retryRounds = retryRounds;
        }

        @Override
        public void run() {
            if (logger.isInfo()) {
                logger.info("Reconnecting JMS connector " + connectorName + " threadId: "
                    + Thread.currentThread().getId() + " threadName: " + Thread.currentThread().getName());
            }
            if (retryRounds == 0) {
                if (logger.isInfo()) {
                    logger.info("Giving up repairing JMS connector " + connectorName + " threadId: "
                        + Thread.currentThread().getId() + " threadName: " + Thread.currentThread().getName());
                }
                reconnectTimer.cancel();
                return;
            }
            try {
                retryRounds--;
                // The first run already switches connectors: with connectors A and B starting at
                // A, run one tries B and every later run retries B.
                boolean next = tryNextConnector();
                JmsConnectorInfo connector = getActiveConnector();
                if (next) {
                    if (logger.isInfo()) {
                        logger.info("Attempting next connector in the group :  " + connector.getName() + " threadId: "
                            + Thread.currentThread().getId() + " threadName: " + Thread.currentThread().getName());
                    }
                } else {
                    if (logger.isInfo()) {
                        logger.info("Retrying connector " + connector.getName() + " threadId: "
                            + Thread.currentThread().getId() + " threadName: " + Thread.currentThread().getName());
                    }
                }
                Thread.sleep(20L);
                // repair does nothing if another caller, such as JmsConnectionPoolFactory.getPool,
                // already rebuilt the pool; either way a live pool cancels the timer.
                repair();
                if (!needsRepair()) {
                    reconnectTimer.cancel();
                }
            } catch (Exception e) {
                // Catching everything keeps the schedule going, since an exception escaping a
                // TimerTask ends the Timer thread and with it all later attempts.
                logger.log("Pool repair error:[" + connectorName + "]", e);
                // Do not re-throw any exceptions.
            }
        }
    }
}
