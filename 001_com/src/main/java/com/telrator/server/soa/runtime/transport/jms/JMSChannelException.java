package com.telrator.server.soa.runtime.transport.jms;

/**
 * Thrown when an exception is encountered results from the JMS channel
 */
public class JMSChannelException extends Exception {
    /**
     * The cause may be null; the channel context passes null for its own validation errors.
     */
    public JMSChannelException(String message, Throwable cause) {
        super(message, cause);
    }

    public JMSChannelException(Throwable cause) {
        super(cause);
    }
}
