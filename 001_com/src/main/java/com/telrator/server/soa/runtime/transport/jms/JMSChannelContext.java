/*
 * Holds the state for building one outgoing JMS message: the session, connection and pool it uses,
 * named body parts, and name/value pairs split by prefix into JMS header values and user
 * properties. Callers set the session and connection (check verifies both), fill in body and
 * properties, then call buildMessage. buildMessage creates a message of the requested type, writes
 * the body, applies each header through the matching javax.jms.Message setter found by reflection
 * in the constructor, then sets each property with a typed setter. Header and property values that
 * cannot be converted or set are logged or printed and skipped, while body problems throw
 * JMSChannelException.
 */
package com.telrator.server.soa.runtime.transport.jms;

import com.telrator.common.logging.Logger;
import com.telrator.common.pool.jms.JmsConnectionPool;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

public class JMSChannelContext implements JMSChannelEvent {
    private Session session;
    private Connection connection;
    private JmsConnectionPool pool;
    /**
     * User properties, including any JMSX-prefixed names, which go onto the message through its
     * property setters.
     */
    private Map<String, Object> properties = new HashMap<String, Object>();
    /**
     * Names starting with JMS but not JMSX; each is applied through the setter of the same name on
     * Message.
     */
    private Map<String, Object> headers = new HashMap<String, Object>();
    /**
     * Body parts keyed by part name; a single unnamed part is stored under the empty string.
     */
    private Map<String, Object> body = new HashMap<String, Object>();
    /**
     * Maps a setter name without its set prefix to the setter, e.g. setJMSPriority is stored as
     * JMSPriority, so header keys must use that exact spelling.
     */
    private Map<String, Method> jmsHeaderMethods = new HashMap<String, Method>();

    private static final Logger logger = Logger.getLogger(JMSChannelContext.class);

    JMSChannelContext() {
        // Find all setters for JMS headers so we can look them up later when setting headers explicitly
        for (Method m : Message.class.getMethods()) {
            // Only one-argument setters are kept, which excludes the two-argument typed property
            // setters such as setStringProperty.
            if (m.getName().startsWith("set") && m.getParameterTypes().length == 1) {
                jmsHeaderMethods.put(m.getName().substring(3), m);
            }
        }
    }

    Session getSession() {
        return session;
    }

    void setPool(JmsConnectionPool pool) {
        this.pool = pool;
    }

    void setSession(Session session) {
        this.session = session;
    }

    Connection getConnection() {
        return connection;
    }

    void setConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void clearProperties() {
        properties.clear();
        headers.clear();
    }

    void clearBody() {
        body.clear();
    }

    void clear() {
        clearProperties();
        clearBody();
    }

    public void setProperties(Map<String, Object> props) {
        if (props != null) {
            // A null map leaves everything as it is; a non-null map, even an empty one, first
            // clears both headers and properties and then routes each entry through setProperty.
            clearProperties();

            for (String key : props.keySet()) {
                setProperty(key, props.get(key));
            }
        }
    }

    @Override
    public Object getProperty(String name) {
        if (name == null) {
            return null;
        }

        // Routing rule shared with setProperty: JMSCorrelationID is read from headers, while
        // JMSXGroupID and priority are read from properties.
        if (name.startsWith("JMS") && !name.startsWith("JMSX")) {
            return headers.get(name);
        }

        return properties.get(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        if (name != null) {
            if (name.startsWith("JMS") && !name.startsWith("JMSX")) {
                headers.put(name, value);
            } else {
                properties.put(name, value);
            }
        }
    }

    @Override
    public Object getBody(String name) {
        if (name == null || name.length() == 0) {
            // With a null or empty name the first value in HashMap iteration order is returned,
            // which is predictable only when there is exactly one part; with no parts next()
            // throws NoSuchElementException.
            return body.values().iterator().next();
        }

        return body.get(name);
    }

    void setBody(Map<String, Object> parts) {
        // Replaces every part; entries are copied from the given map rather than keeping a
        // reference to it.
        clearBody();
        body.putAll(parts);
    }

    void setBody(String name, Object bodyPart) {
        if (name == null || name.length() == 0) {
            // An unnamed part replaces the whole body, while a named part is added next to the
            // existing ones.
            clearBody();
            body.put("", bodyPart);
        } else {
            body.put(name, bodyPart);
        }
    }

    void check() throws JMSChannelException {
        // Called to confirm that buildMessage and the pool lookups have the session and connection
        // they need.
        if (connection == null || session == null) {
            throw new JMSChannelException("Invalid JMS channel context null connection or session", null);
        }
    }

    Message buildMessage(JMSChannelConstants.MESSAGE_TYPE messageType) throws JMSChannelException {
        Message message = null;

        try {
            /*
             * Constructs a javax.jms.Message using the appropriate message type
             */
            Object o;
            // Uses getSession directly, so the session must already be set; only JMSException from
            // creating or writing is converted here, and JMSChannelException from the write
            // methods passes through unchanged.
            switch (messageType) {
                case MESSAGE_TYPE_BYTES:
                    o = getSession().createBytesMessage();
                    writeBytesMessage((BytesMessage) o);
                    break;

                case MESSAGE_TYPE_MAP:
                    o = getSession().createMapMessage();
                    writeMapMessage((MapMessage) o);
                    break;

                case MESSAGE_TYPE_STREAM:
                    o = getSession().createStreamMessage();
                    writeStreamMessage((StreamMessage) o);
                    break;

                case MESSAGE_TYPE_TEXT:
                default:
                    o = getSession().createTextMessage();
                    writeTextMessage((TextMessage) o);
                    break;
            }

            message = (Message) o;
        } catch (JMSException e) {
            throw new JMSChannelException("AbstractJMSChannel: Unable to create message", e);
        }

        if (message != null) {
            // Set message headers
            Iterator<String> it = headers.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                Object value = headers.get(key);

                // Convert the value to the correct type
                String valueString = null;
                Object newValue = null;
                try {
                    // A key that names no setter gives a null method, so the NullPointerException
                    // on the next line is caught by the Throwable handler below and logged, and
                    // that header is skipped.
                    Method m = jmsHeaderMethods.get(key);
                    Class paramClass = m.getParameterTypes()[0];
                    // If value == null, ignore it because there is e.g. no way to
                    // model setting null on a primitive type such as jmsExpiration
                    if (value == null) {
                        System.out.println("Ignoring header " + key + " due to the value being null.");
                    } else {
                        valueString = value.toString();
                        // Convert the string value to the correct type
                        if (paramClass == Destination.class) {
                            // Destination headers such as JMSReplyTo take a name that the pool
                            // resolves using this context's connection and session.
                            newValue = pool.lookupDestination(valueString, getConnection(), getSession());
                        } else if (paramClass == String.class) {
                            newValue = valueString;
                        } else if (paramClass == long.class) {
                            try {
                                // The parse only validates the text; a value like "abc" is logged
                                // and the header is skipped, while "60000" becomes the long 60000.
                                Long.parseLong(valueString);
                                newValue = new Long(valueString);
                            } catch (NumberFormatException nfe) {
                                logger.log("JMS header " + key + " will not be applied due to an invalid value type.");
                            }
                        } else if (paramClass == short.class) {
                            try {
                                // Short and byte values that do not parse are dropped without any
                                // log entry.
                                Short.parseShort(valueString);
                                newValue = new Short(valueString);
                            } catch (NumberFormatException nfe) {
                                // does not apply
                            }
                        } else if (paramClass == int.class) {
                            try {
                                Integer.parseInt(valueString);
                                newValue = new Integer(valueString);
                            } catch (NumberFormatException nfe) {
                                logger.log("JMS header " + key + " will not be applied due to an invalid value type.");
                            }
                        } else if (paramClass == byte.class) {
                            try {
                                Byte.parseByte(valueString);
                                newValue = new Byte(valueString);
                            } catch (NumberFormatException nfe) {
                                // does not apply
                            }
                        } else if (paramClass == boolean.class) {
                            // Only the words true and false in any letter case are accepted, so
                            // "TRUE" sets true and "yes" is dropped silently.
                            if (valueString.equalsIgnoreCase("true") || valueString.equalsIgnoreCase("false")) {
                                newValue = new Boolean(valueString);
                            }
                        } else {
                            System.out.println("Ignoring header " + key + " due to an unexpected parameter type.");
                        }
                    }

                    // invoke the JMS header setter method
                    if (newValue != null) {
                        // newValue stays null for null values, unparsable text and unexpected
                        // parameter types, so those headers are never set.
                        m.invoke(message, newValue);
                    }
                } catch (Throwable t) {
                    // Catching Throwable, which includes exceptions thrown inside the setter,
                    // keeps one bad header from stopping the remaining headers and properties.
                    logger.log("Unable to set JMS header " + key, t);
                }
            }

            // Set message properties
            Iterator<String> it1 = properties.keySet().iterator();
            while (it1.hasNext()) {
                String key = it1.next();
                Object value = properties.get(key);

                try {
                    if (value == null) {
                        System.out.println("Ignoring property " + key + " due to the value being null.");
                    } else if (key.equalsIgnoreCase("TimeToLive")) {
                        try {
                            Long.parseLong(value.toString());
                            message.setLongProperty("TimeToLive", new Long(value.toString()));
                        } catch (NumberFormatException nfe) {
                            logger.log("JMS property " + key + " will not be applied due to an invalid value type.");
                        }
                    } else if (value.getClass() == String.class) {
                        message.setStringProperty(key, value.toString());
                    } else if (value.getClass() == Integer.class) {
                        message.setIntProperty(key, ((Integer) value).intValue());
                    } else if (value.getClass() == Short.class) {
                        message.setShortProperty(key, ((Short) value).shortValue());
                    } else if (value.getClass() == Long.class) {
                        message.setLongProperty(key, ((Long) value).longValue());
                    } else if (value.getClass() == Float.class) {
                        message.setFloatProperty(key, ((Float) value).floatValue());
                    } else if (value.getClass() == Double.class) {
                        message.setDoubleProperty(key, ((Double) value).doubleValue());
                    } else if (value.getClass() == Byte.class) {
                        message.setByteProperty(key, ((Byte) value).byteValue());
                    } else if (value.getClass() == Boolean.class) {
                        message.setBooleanProperty(key, ((Boolean) value).booleanValue());
                    } else {
                        // JMS object properties accept only primitive wrappers and String, so
                        // other types fail here and are logged by the catch below.
                        message.setObjectProperty(key, value);
                    }
                } catch (Throwable t) {
                    logger.log("Unable to set JMS property " + key, t);
                }
            }
        }

        return message;
    }

    private void writeBytesMessage(BytesMessage message) throws JMSChannelException {
        // More than one part is rejected; with no parts the next() call below throws
        // NoSuchElementException, which is not caught here.
        if (body.entrySet().size() > 1) {
            throw new JMSChannelException("Bytes message must have exactly one part", null);
        }

        Object value = null;
        try {
            value = body.values().iterator().next();

            if (value instanceof String) {
                // writeUTF stores the string with a two-byte length prefix in modified UTF-8, so a
                // reader must use readUTF to get it back.
                message.writeUTF((String) value);
            } else {
                throw new JMSChannelException("Bytes message only supports writing string value", null);
            }
        } catch (JMSException e) {
            throw new JMSChannelException("Unable to write " + ((value != null) ? value.getClass() : "null")
                    + " to BytesMessage", null);
        }
    }

    private void writeTextMessage(TextMessage message) throws JMSChannelException {
        // Same part rules as writeBytesMessage: at most one part, and it must be a String.
        if (body.entrySet().size() > 1) {
            throw new JMSChannelException("Text message must have exactly one part", null);
        }

        Object value = null;
        try {
            value = body.values().iterator().next();

            if (value instanceof String) {
                message.setText((String) value);
            } else {
                throw new JMSChannelException("Text message only supports writing string value", null);
            }
        } catch (JMSException e) {
            throw new JMSChannelException("Unable to write " + ((value != null) ? value.getClass() : "null")
                    + " to TextMessage", null);
        }
    }

    private void writeStreamMessage(StreamMessage message) throws JMSChannelException {
        Object value = null;
        try {
            Iterator<String> it = body.keySet().iterator();

            // Every part must be a String; parts are written in HashMap iteration order, so the
            // order of several parts is not the order they were added.
            while (it.hasNext()) {
                String key = it.next();
                value = body.get(key);

                if (value instanceof String) {
                    message.writeString((String) value);
                } else {
                    throw new JMSChannelException("Stream message only supports writing string value", null);
                }
            }
        } catch (JMSException e) {
            throw new JMSChannelException("Unable to write " + ((value != null) ? value.getClass() : "null")
                    + " to StreamMessage", null);
        }
    }

    private void writeMapMessage(MapMessage message) throws JMSChannelException {
        Object value = null;
        try {
            Iterator<String> it = body.keySet().iterator();

            while (it.hasNext()) {
                String key = it.next();
                value = body.get(key);
                // Keys become map entry names; JMS map messages accept only primitive wrappers,
                // String and byte arrays, and other values surface as a JMSException and are
                // rethrown below.
                message.setObject(key, value);
            }
        } catch (JMSException e) {
            throw new JMSChannelException("Unable to write " + ((value != null) ? value.getClass() : "null")
                    + " to MapMessage", null);
        }
    }
}
