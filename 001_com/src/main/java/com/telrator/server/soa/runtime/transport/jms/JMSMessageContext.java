/*
 * Adapts a JMS message and its connection to the transport context interface, so callers read and
 * write message metadata without using JMS directly. Each accessor forwards to the matching JMS
 * call and wraps any JMSException as a read or write exception. Named headers are reached by
 * reflection on the message's own getter and setter methods, while properties use the JMS
 * object-property calls. The class is abstract and leaves the interface's other methods to
 * subclasses.
 */
package com.telrator.server.soa.runtime.transport.jms;

import com.telrator.server.soa.runtime.transport.ITransportContext;
import com.telrator.server.soa.runtime.transport.TransportContextReadException;
import com.telrator.server.soa.runtime.transport.TransportContextWriteException;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

public abstract class JMSMessageContext implements ITransportContext<Destination> {

    /**
     * The message, connection and session are kept exactly as passed in, so every accessor acts on
     * the caller's own instances.
     */
    protected Message jmsMessage;
    protected Connection jmsConnection;
    protected Session jmsSession;

    public JMSMessageContext(Connection jmsConn, Session jmsSess, Message jmsMessage) {
		this.jmsMessage = jmsMessage;
        this.jmsConnection = jmsConn;
        this.jmsSession = jmsSess;
    }

	@Override
	public String getUserAgent() throws TransportContextReadException {
		try {
			// The user agent is the connection's JMS client ID, so every context built on the same
			// connection shares it.
			return this.jmsConnection.getClientID();
		} catch (JMSException e) {
			throw new TransportContextReadException(e);
		}
	}

	@Override
	public void setUserAgent(String userAgent)
			throws TransportContextWriteException {
		try {
			// JMS rejects a client ID once the connection already has one or has been used, and
			// that failure comes back as a write exception.
			this.jmsConnection.setClientID(userAgent);
		} catch (JMSException e) {
			throw new TransportContextWriteException(e);
		}
	}

	@Override
	public String getMessageId() throws TransportContextReadException {
		try {
			return this.jmsMessage.getJMSMessageID();
		} catch (JMSException e) {
			throw new TransportContextReadException(e);
		}
	}

	@Override
	public void setMessageId(String mid) throws TransportContextWriteException {
		try {
			// A JMS provider assigns its own message ID when the message is sent, so a value set
			// here lasts only until then.
			this.jmsMessage.setJMSMessageID(mid);
		} catch (JMSException e) {
			throw new TransportContextWriteException(e);
		}
	}

	@Override
	public String getCorrelationId() throws TransportContextReadException {
		try {
			return this.jmsMessage.getJMSCorrelationID();
		} catch (JMSException e) {
			throw new TransportContextReadException(e);
		}
	}

	@Override
	public void setCorrelationId(String mid)
			throws TransportContextWriteException {
		try {
			this.jmsMessage.setJMSCorrelationID(mid);
		} catch (JMSException e) {
			throw new TransportContextWriteException(e);
		}
	}

	@Override
	public Destination getTo() throws TransportContextReadException {
		try {
			return this.jmsMessage.getJMSDestination();
		} catch (JMSException e) {
			throw new TransportContextReadException(e);
		}
	}

	@Override
	public void setTo(Destination dest) throws TransportContextWriteException {
		try {
			this.jmsMessage.setJMSDestination(dest);
		} catch (JMSException e) {
			throw new TransportContextWriteException(e);
		}
	}

	@Override
	public Destination getReplyTo() throws TransportContextReadException {
		try {
			return this.jmsMessage.getJMSReplyTo();
		} catch (JMSException e) {
			throw new TransportContextReadException(e);
		}
	}

	@Override
	public void setReplyTo(Destination dest) throws TransportContextWriteException {
		try {
			this.jmsMessage.setJMSReplyTo(dest);
		} catch (JMSException e) {
			throw new TransportContextWriteException(e);
		}
	}

	@Override
	public Destination getFaultTo() throws TransportContextReadException {
		try {
			// Fault-to reads and writes the same JMSReplyTo header as reply-to, so setting one
			// replaces the other.
			return this.jmsMessage.getJMSReplyTo();
		} catch (JMSException e) {
			throw new TransportContextReadException(e);
		}
	}

	@Override
	public void setFaultTo(Destination dest) throws TransportContextWriteException {
		try {
			this.jmsMessage.setJMSReplyTo(dest);
		} catch (JMSException e) {
			throw new TransportContextWriteException(e);
		}
	}

	@Override
	public <S> S getHeader(String key, Class<S> type)
			throws TransportContextReadException {
		try {
			// The key is joined to "get" and looked up as a public no-argument method on the
			// message's runtime class, so key "JMSPriority" calls getJMSPriority(). Primitive
			// results come back boxed, so callers must pass the wrapper class (Integer.class),
			// because int.class makes the cast fail. A null result passes the cast as null.
			Method m = jmsMessage.getClass().getMethod("get"+key);
			Object retval = m.invoke(jmsMessage);
			return type.cast(retval);
		} catch (NoSuchMethodException e) {
			throw new TransportContextReadException(
					"get" + key + "() method not found on JMS message context", e);
		} catch (InvocationTargetException e) {
			throw new TransportContextReadException(
					"get" + key + "() method cannot be invoked on JMS message context", e);
		} catch (IllegalAccessException e) {
			throw new TransportContextReadException(
					"get" + key + "() method cannot be invoked on JMS message context due to access violation", e);
		} catch (ClassCastException e) {
			throw new TransportContextReadException(
					"get " + key + "() method doesn't return object of type " + type, e);
		}
	}

	@Override
	public <S> void setHeader(String key, S value)
			throws TransportContextWriteException {
		try {
			// The lookup accepts a setter whose parameter is assignable from the value's class or is
			// the primitive form of it. A null value throws NullPointerException here, which is
			// not wrapped.
			Method m = findSetter(jmsMessage.getClass(), "set"+key, value.getClass());
			m.invoke(jmsMessage, value);
		} catch (NoSuchMethodException e) {
			throw new TransportContextWriteException(
					"set" + key + "() method not found on JMS message context", e);
		} catch (InvocationTargetException e) {
			throw new TransportContextWriteException(
					"set" + key + "() method cannot be invoked on JMS message context", e);
		} catch (IllegalAccessException e) {
			throw new TransportContextWriteException(
					"set" + key + "() method cannot be invoked on JMS message context due to access violation", e);
		}
	}

	private static Method findSetter(Class<?> cls, String name, Class<?> valueClass)
			throws NoSuchMethodException {
		// Scans the public methods, inherited ones included, and returns the first method with
		// this name that takes one argument the value fits. If several overloads fit, the order of
		// getMethods decides which one wins.
		for (Method m : cls.getMethods()) {
			Class<?>[] params = m.getParameterTypes();
			if (!m.getName().equals(name) || params.length != 1) {
				continue;
			}
			Class<?> p = params[0];
			// The second test lets a boxed value reach a primitive parameter: wrap() maps int to
			// Integer, so setHeader("JMSPriority", 4) finds setJMSPriority(int), and invoke
			// unboxes the value.
			if (p.isAssignableFrom(valueClass)
					|| (p.isPrimitive() && MethodType.methodType(p).wrap().returnType() == valueClass)) {
				return m;
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Override
	public <S> S getProperty(String key, Class<S> valueType)
			throws TransportContextReadException {
		try {
			// getObjectProperty gives null for an absent key and casting null succeeds, so a
			// missing property returns null instead of throwing.
			return valueType.cast(this.jmsMessage.getObjectProperty(key));
		} catch (JMSException e) {
			throw new TransportContextReadException(e);
		} catch (ClassCastException e) {
			throw new TransportContextReadException("property "+key+"is not of type "+valueType, e);
		}
	}

	@Override
	public <S> void setProperty(String key, S value)
			throws TransportContextWriteException {
		try {
			// JMS accepts only boxed primitives and String as object properties, and any other
			// type raises a JMSException.
			this.jmsMessage.setObjectProperty(key, value);
		} catch (JMSException e) {
			throw new TransportContextWriteException(e);
		}
	}
}
