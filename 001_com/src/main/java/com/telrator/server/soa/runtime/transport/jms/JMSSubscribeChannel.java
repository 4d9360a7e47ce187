package com.telrator.server.soa.runtime.transport.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * Listens on one destination and forwards each message to the listener; the context exists only
 * between initialize and clearContext.
 */
public class JMSSubscribeChannel extends AbstractJMSChannel implements MessageListener {
	private String destination;
	private String selector;
	private JMSChannelListener listener;
	private MessageConsumer consumer;
	private JMSChannelContext context;

	/**
	 * Constructor.
	 * @param connectorName The name of the connector used to create this subscribe object
	 * @param destination The destination at which to listen
	 * @param selector The selector to use
	 * @param listener The listener to be notified when a message is received
	 * @throws JMSChannelException Thrown if the channel cannot be created
	 */
	public JMSSubscribeChannel(String connectorName, String destination, String selector, JMSChannelListener listener) throws JMSChannelException {
		super(connectorName);
		this.destination = destination;
		this.selector = selector;
		this.listener = listener;
	}

	/**
	 * Starts the subscribing mechanism
	 * @throws JMSChannelException Thrown if the destination cannot be looked up or the consumer cannot be created
	 */
	public void start() throws JMSChannelException {
		// start depends on initialize having created the context first.
		checkContext(context);

		Destination dest = null;
		try {
			dest = pool.lookupDestination(destination, context.getConnection(), context.getSession());
		} catch (Exception e1) {
			throw new JMSChannelException("Unable to lookup destination", e1);
		}

		if (dest != null) {
			try {
				// A null or empty selector subscribes without filtering.
				if (selector == null || selector.length()==0) {
					consumer = context.getSession().createConsumer(dest);
				} else {
					consumer = context.getSession().createConsumer(dest, selector);
				}
				consumer.setMessageListener(this);
				// JMS delivers nothing until the connection is started, so this follows attaching
				// the listener.
				context.getConnection().start();
			} catch (JMSException e) {
				throw new JMSChannelException("Unable to create consumer using selector "+selector, e);
			}
		}
	}

	/**
	 * Stops the subscribing mechanism
	 */
	public void stop() throws JMSChannelException{
		checkContext(context);
        try {
            if (consumer != null) {
                consumer.close();
                // Clearing the consumer lets a repeated stop skip the close; the connection stop
                // below is still attempted each time.
                consumer=null;
            }
		} catch (JMSException e) {
			logger.warn("Unable to close consumer to destination " + destination, e);
		}
		try {
			context.getConnection().stop();
		} catch (JMSException e) {
			logger.warn("Unable to stop connection to destination " + destination, e);
		}
	}

	@Override
	public void onMessage(Message message) {
		// Without a listener, received messages are dropped.
		if (listener != null) {
			listener.onEvent(new JMSSubscribeChannelContext(message, this));
		}
	}

	/**
	 * Errors are logged, not thrown, so a failed start leaves the channel idle until the next
	 * repair.
	 */
	public void initialize() {
		try {
			if (pool != null) {
				if (logger.isDebug()){
					logger.debug("Connection pool initialized, creating JMS channel");
				}
				context = createContext();
				start();
			} else {
				logger.log("Connection pool is not appropriately initialized in JMS subscribe channel on connector " + connectorName + " during initialization");
			}
		} catch (JMSChannelException e) {
			logger.log("Unable to start JMS subscribe channel on connector " + connectorName + " on pool initialization", e);
		}
	}

	/**
	 * Override onPoolException
	 */
	@Override
	public void onPoolException(String poolName, Throwable exception) {
		super.onPoolException(poolName, exception);
		// Stop and context cleanup run in separate try blocks, so one failing does not skip the
		// other.
		try {
			stop();
		} catch (JMSChannelException e) {
			logger.warn("Unable to stop JMS subscribe channel on PoolException",e);
		}
		try {
			clearContext();
		} catch (JMSChannelException e) {
			logger.warn("Unable to close consumer on JMS subscribe channel on PoolException",e);
		}
	}


	/**
	 * Close and clean up all resources.
	 */
	@Override
	public void close() {
		try {
			// If stop throws, clearContext is skipped, but super.close still runs.
			stop();
			clearContext();
		} catch (JMSChannelException e) {
			logger.warn("Unable to close JMS subscribe channel on PoolException",e);
		} finally {
			super.close();
		}
	}

	/**
	 * Override onPoolRepaired
	 */
	@Override
	public void onPoolRepaired(String poolName) {
		super.onPoolRepaired(poolName);
		if (pool != null) {
			if (logger.isDebug()){
				logger.debug("Recreating JMS channel on repair.");
			}
			// The context is recreated and the consumer restarted from scratch on repair.
			initialize();
		} else {
			logger.log("Connection pool is not initialized in JMS subscribe channel on connector " + connectorName + " during repair");
		}
	}

	@Override
	public String toString() {
		return "[" + connectorName + ", " + destination + ", selector=" + selector + "]";
	}

	/**
	 * Destroy the context and clear the reference to it.
	 * @throws JMSChannelException Thrown if the context cannot be destroyed
	 */
	private synchronized void clearContext() throws JMSChannelException {
		// The null check makes repeated calls harmless.
		if (context != null) {
			destroyContext(context);
			context = null;
		}
	}
}
