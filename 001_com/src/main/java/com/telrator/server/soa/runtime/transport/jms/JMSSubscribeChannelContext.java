package com.telrator.server.soa.runtime.transport.jms;

import java.lang.reflect.Method;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * Read-only view of a received message; the mutators throw IllegalStateException.
 */
public class JMSSubscribeChannelContext implements JMSChannelEvent {

	private final Message message;
	private final JMSSubscribeChannel jmsSubscribeChannel;
	
	
	JMSSubscribeChannelContext(Message message, JMSSubscribeChannel jmsSubscribeChannel) {
		this.message=message;
		this.jmsSubscribeChannel=jmsSubscribeChannel;
	}
	
	public JMSSubscribeChannel getJMSSubscribeChannel() {
		return jmsSubscribeChannel;
	}
	
	@Override
	public void clearProperties() {
		throw new IllegalStateException("Subscribed event cannot be modified");
	}

	@Override
	public Object getProperty(String name) {
		// Names starting with "JMS", other than the "JMSX" properties, go to the standard header
		// getters, e.g. "JMSMessageID" calls getJMSMessageID(). Any failure returns null and does
		// not fall through to user properties.
		if (name!=null && name.startsWith("JMS") && !name.startsWith("JMSX")) {
			try {
				Method m = Message.class.getMethod("get"+name);
				return m.invoke(message);
			} catch (Throwable e) {
			    return null;
			}
		}
		
		try {
			// A null name reaches getObjectProperty.
			return message.getObjectProperty(name);
		} catch (JMSException e) {
			return null;
		}
	}

	@Override
	public void setProperty(String name, Object value) {
		throw new IllegalStateException("Subscribed event cannot be modified");
	}

	/**
	 * Get the body
	 * @param name The body part. For a MapMessage, null selects the first entry (or "" if the map is empty).
	 * @return The body content, or null if it cannot be read
	 */
	@Override
	public Object getBody(String name) {
		try {
			if (message instanceof MapMessage) {
				if (name == null) {
					if (((MapMessage) message).getMapNames().hasMoreElements()) {
						// "First" follows the map's name enumeration order.
						Object firstKey = ((MapMessage) message).getMapNames().nextElement();
						return ((MapMessage) message).getObject((String) firstKey);
					}
					return "";
				} else {
					return ((MapMessage) message).getObject(name);
				}
			}
			
			if (message instanceof TextMessage) {
				return ((TextMessage) message).getText();
			}
			
			if (message instanceof BytesMessage) {
				// The body is read from the start on every call; a body that is not a UTF
				// string is returned as its raw bytes.
				BytesMessage bytesMessage = (BytesMessage) message;
				bytesMessage.reset();
				try {
					return bytesMessage.readUTF();
				} catch (JMSException e) {
					bytesMessage.reset();
					byte[] body = new byte[(int) bytesMessage.getBodyLength()];
					bytesMessage.readBytes(body);
					return body;
				}
			}
			
			if (message instanceof StreamMessage) {
				((StreamMessage) message).reset();
				return ((StreamMessage) message).readString();
			}
			
			return null;
		} catch (JMSException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return message.toString();
	}

}
