/*
 * Opens access to a JMS provider through the connection pool of a named connector resource, looked
 * up once at construction under a separate security context that is restored afterwards.
 * createContext takes a pooled connection and opens a non-transacted, auto-acknowledged session on
 * it; destroyContext closes the session, returns the connection to the pool and clears the
 * context, even when closing fails. A channel built with poolListener true registers itself with
 * the pool, and close removes it again. The pool callbacks only log: failures at warn level, the
 * other events at debug level only.
 */
package com.telrator.server.soa.runtime.transport.jms;

import com.telrator.common.api.ApiConstants;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.jms.JmsConnectionPool;
import com.telrator.common.pool.jms.JmsConnectionPoolFactory;
import com.telrator.common.pool.jms.JmsConnectionPoolListener;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.server.repository.Connector;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;

/**
 * A channel to the JMS provider of one JMS connector (a /system/connectors resource), through the
 * connector's connection pool. Each context holds a pooled connection and a session of its own.
 */
public abstract class AbstractJMSChannel implements JmsConnectionPoolListener {

	protected static final Logger logger = Logger.getLogger(AbstractJMSChannel.class);

	protected final String connectorName;
	protected JmsConnectionPool pool;
	/**
	 * Remembered so close removes the channel from the pool only when it was registered.
	 */
	private final boolean poolListener;

	/**
	 * A channel that follows the pool's events (initialized, destroyed, failed, repaired).
	 */
	protected AbstractJMSChannel(String connectorName) throws JMSChannelException {
		this(connectorName, true);
	}

	/**
	 * @param poolListener true to follow the pool's events
	 */
	protected AbstractJMSChannel(String connectorName, boolean poolListener) throws JMSChannelException {
		this.connectorName = connectorName;
		this.poolListener = poolListener;
		// Opened before the try so the finally block can always close it.
		RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
		IdentityService identityService = IdentityService.Provider.getInstance();
		// The lookup runs under the context begun here; the prior context is put back in the
		// finally block.
		SecurityContext priorContext = identityService.beginContext(-1974);
		try {
			Connector connector = (Connector) repoConn.getResource(new Path(ApiConstants.PATH_SYSTEM_CONNECTOR, connectorName), (short) 1);
			if (connector == null) {
				// A missing connector is a JMSChannelException of its own, with no cause.
				throw new JMSChannelException("No JMS connector named " + connectorName, null);
			}
			// The channel is passed as listener only when poolListener is true; otherwise null is
			// passed.
			pool = JmsConnectionPoolFactory.getInstance().getPool(connector, poolListener ? this : null);
		} catch (JMSChannelException e) {
			// Rethrown as it is so the catch below does not wrap it a second time.
			throw e;
		} catch (Exception e) {
			throw new JMSChannelException("Unable to get the connection pool of JMS connector " + connectorName, e);
		} finally {
			identityService.setContext(priorContext);
			repoConn.close(false);
		}
	}

	/**
	 * A new context on a pooled connection, with a non transacted, auto acknowledged session.
	 */
	public JMSChannelContext createContext() throws JMSChannelException {
		// Created before the try so that on failure destroyContext can release whatever was
		// already set on it.
		JMSChannelContext context = new JMSChannelContext();
		try {
			Connection connection = pool.getConnection();
			context.setPool(pool);
			context.setConnection(connection);
			context.setSession(connection.createSession(false, Session.AUTO_ACKNOWLEDGE));
		} catch (Exception e) {
			// If getConnection failed, nothing is set and only the context is cleared; if
			// createSession failed, the connection goes back to the pool.
			destroyContext(context);
			throw new JMSChannelException("Unable to create a JMS context on connector " + connectorName, e);
		}
		return context;
	}

	/**
	 * Closes the context's session, gives its connection back to the pool and clears it.
	 */
	public void destroyContext(JMSChannelContext context) throws JMSChannelException {
		try {
			// The inner finally returns the connection to the pool even when closing the session
			// throws.
			try {
				if (context.getSession() != null) {
					context.getSession().close();
				}
			} finally {
				if (context.getConnection() != null) {
					pool.closeConnection(context.getConnection());
				}
			}
		} catch (Exception e) {
			// Any failure from either close reaches the caller as one JMSChannelException.
			throw new JMSChannelException("Unable to close the JMS context on connector " + connectorName, e);
		} finally {
			// Runs even when closing failed, so the context never keeps a session or connection
			// that was released or failed.
			context.setSession(null);
			context.setConnection(null);
			context.clear();
		}
	}

	protected void checkContext(JMSChannelContext context) throws JMSChannelException {
		if (context == null) {
			throw new JMSChannelException("No JMS channel context", null);
		}
		// Null is refused here; every other check is left to the context.
		context.check();
	}

	protected Message createMessage(JMSChannelContext context, JMSChannelConstants.MESSAGE_TYPE type) throws JMSChannelException {
		// The context builds the message itself, so a subclass can override this to build it
		// differently.
		return context.buildMessage(type);
	}

	/**
	 * Stops following the pool's events; the pool itself stays for other channels.
	 */
	public void close() {
		// Nothing is removed when the channel did not register or the pool was never obtained.
		if (poolListener && pool != null) {
			pool.removePoolListener(this);
		}
	}

	public void onPoolInitialized(String poolName) {
		if (logger.isDebug()) {
			logger.debug("JMS connection pool " + poolName + " initialized for channel " + this);
		}
	}

	public void onPoolDestroyed(String poolName) {
		if (logger.isDebug()) {
			logger.debug("JMS connection pool " + poolName + " destroyed for channel " + this);
		}
	}

	public void onPoolException(String poolName, Throwable exception) {
		logger.warn("JMS connection pool " + poolName + " failed for channel " + this, exception);
	}

	public void onPoolRepaired(String poolName) {
		if (logger.isDebug()) {
			logger.debug("JMS connection pool " + poolName + " repaired for channel " + this);
		}
	}
}
