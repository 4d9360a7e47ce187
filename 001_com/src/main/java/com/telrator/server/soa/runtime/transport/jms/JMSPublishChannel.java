package com.telrator.server.soa.runtime.transport.jms;

import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

/**
 * JMS publish channel.
 *
 */
public class JMSPublishChannel extends AbstractJMSChannel {

	/**
	 * Constructor.
	 * @param connectorName The name of the JMS connector used to create broadcast objects
	 * @throws JMSChannelException Thrown if the channel cannot be created
	 */
	public JMSPublishChannel(String connectorName) throws JMSChannelException {
		super(connectorName, false);
	}

	/**
	 * Send a message to the named destination.
	 * @param context The JMS context
	 * @param destination The destination name
	 * @param type The message type
	 * @param body The message props for the body
	 * @throws JMSChannelException Thrown if the destination cannot be looked up or the message cannot be sent
	 */
	public void sendMessage(JMSChannelContext context, String destination, JMSChannelConstants.MESSAGE_TYPE type, Map<String,Object> body) throws JMSChannelException {
		// Fails before any lookup if the context is not usable.
		checkContext(context);

		Destination dest = null;
		try {
			dest = pool.lookupDestination(destination, context.getConnection(), context.getSession());
		} catch (Exception e1) {
			throw new JMSChannelException("Unable to lookup destination", e1);
		}

		// An unresolved destination sends nothing and raises no error.
		if (dest != null) {
			// The body is stored on the context before the context is handed to createMessage.
			context.setBody(body);
			Message message = createMessage(context, type);
			MessageProducer producer = null;
			try {
				producer = context.getSession().createProducer(dest);
				// Set the TTL on the producer
				long msgTimeToLive = -1;
				try {
					msgTimeToLive = message.getLongProperty("TimeToLive");
				} catch (Exception e) {
					// ignore exception
				}

				// Zero is applied too; in JMS it means the message never expires.
				if (msgTimeToLive > -1) {
					producer.setTimeToLive(msgTimeToLive);
				}

				producer.send(message);
			} catch (JMSException e) {
				throw new JMSChannelException("Unable to send JMS message", e);
			} finally {
				try {
					if (producer != null) {
						producer.close();
					}
				} catch (JMSException je) {
					throw new JMSChannelException("Failed to close producer, ",je);
				}
			}
		}
	}

	/**
	 * Send a message to the named destination
	 * @param context The JMS context
	 * @param destination The destination name
	 * @param type The message type
	 * @param body The message body text
	 * @throws JMSChannelException Thrown if the destination cannot be looked up or the message cannot be sent
	 */
	public void sendMessage(JMSChannelContext context, String destination, JMSChannelConstants.MESSAGE_TYPE type, String body) throws JMSChannelException {
		checkContext(context);

		Destination dest = null;
		try {
			dest = pool.lookupDestination(destination, context.getConnection(), context.getSession());
		} catch (Exception e1) {
			throw new JMSChannelException("Unable to lookup destination", e1);
		}

		if (dest != null) {
			// A text body is stored under the empty part name.
			context.setBody("", body);
			Message message = createMessage(context, type);
			MessageProducer producer = null;
			try {
				producer = context.getSession().createProducer(dest);
				// Set the TTL on the producer
				long msgTimeToLive = -1;
				try {
					msgTimeToLive = message.getLongProperty("TimeToLive");
				} catch (Exception e) {
					// ignore exception
				}

				if (msgTimeToLive > -1) {
					producer.setTimeToLive(msgTimeToLive);
				}

				producer.send(message);
			} catch (JMSException e) {
				throw new JMSChannelException("Unable to send JMS message", e);
			} finally {
				try {
					if (producer != null) {
						producer.close();
					}
				} catch (JMSException je) {
					throw new JMSChannelException("Failed to close producer, ",je);
				}
			}
		}
	}
}
