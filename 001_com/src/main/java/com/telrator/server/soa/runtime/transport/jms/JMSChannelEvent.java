package com.telrator.server.soa.runtime.transport.jms;

/**
 * In JMSChannelContext, property names that start with "JMS" address message headers rather than
 * user properties.
 */
public interface JMSChannelEvent {
    /**
     * Clear all properties assigned to this event
     */
    void clearProperties();

    /**
     * Get an event's property.
     *
     * @param name
     *            The name of the property to retrieve
     * @return
     *         The value of the property, or null if it is not set.
     */
    Object getProperty(String name);

    /**
     * Set an event property.
     * @param name
     *            The name of the property
     * @param value
     *            The value of the property
     */
    void setProperty(String name, Object value);

    /**
     * Retrieve the data stored in the event body using the specified name of
     * the event body part. If the name is null or an empty string the body
     * part of the event is used.
     * @param name
     *            The name of the event body part to return
     * @return
     *         Object representing the requested event body part
     */
    Object getBody(String name);
}
