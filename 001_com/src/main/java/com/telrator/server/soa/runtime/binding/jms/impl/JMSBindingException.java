package com.telrator.server.soa.runtime.binding.jms.impl;

import org.osoa.sca.ServiceRuntimeException;

/**
 * A failure of the JMS binding: a bad binding, or a message that cannot be made or read.
 */
public class JMSBindingException extends ServiceRuntimeException {

    private static final long serialVersionUID = 1L;

    public JMSBindingException(String message) {
        super(message);
    }

    public JMSBindingException(Throwable cause) {
        super(cause);
    }

    public JMSBindingException(String message, Throwable cause) {
        super(message, cause);
    }
}
