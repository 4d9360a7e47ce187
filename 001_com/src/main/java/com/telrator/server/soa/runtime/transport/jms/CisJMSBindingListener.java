/*
 * Handles each JMS message for one bound service: the request processor gives the operation name
 * and payload, the operation is found by name on the service's interface, and the service's
 * runtime wire for the binding invokes it. Any throwable raised along the way becomes the result
 * instead, so a fault is answered like a return value. The reply is built by the response
 * processor on a session opened on a connection from the resource factory, sent to the request's
 * reply destination with the request's message id as correlation id, and skipped when there is no
 * reply destination. Neither serving nor replying throws out of onMessage; failures are logged.
 */
package com.telrator.server.soa.runtime.transport.jms;

import com.telrator.common.logging.Logger;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBinding;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBindingException;
import com.telrator.server.soa.runtime.binding.jms.provider.JMSMessageProcessorImpl;
import com.telrator.server.soa.runtime.binding.jms.provider.JMSResourceFactory;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.runtime.RuntimeComponentService;

/**
 * Serves the requests that reach a JMS bound service: each message is decoded by the binding's
 * request processor, invoked on the service, and the result (or the fault) is sent to the
 * message's reply destination, correlated by the request's message id.
 */
public class CisJMSBindingListener implements MessageListener {

    private static final Logger logger = Logger.getLogger(CisJMSBindingListener.class);

    private final JMSBinding binding;
    private final JMSResourceFactory resourceFactory;
    private final RuntimeComponentService service;
    private final JMSMessageProcessorImpl requestProcessor;
    private final JMSMessageProcessorImpl responseProcessor;

    public CisJMSBindingListener(JMSBinding binding, JMSResourceFactory resourceFactory, RuntimeComponentService service) {
        this.binding = binding;
        this.resourceFactory = resourceFactory;
        this.service = service;
        // Both processors are made once per listener by reflection; each class needs a public
        // constructor taking a JMSBinding, or the listener cannot be built.
        this.requestProcessor = processor(binding.getRequestMessageProcessorName());
        this.responseProcessor = processor(binding.getResponseMessageProcessorName());
    }

    /**
     * Any reflection or cast failure becomes a JMSBindingException naming the class.
     */
    private JMSMessageProcessorImpl processor(String className) {
        try {
            return (JMSMessageProcessorImpl) Class.forName(className).getConstructor(JMSBinding.class).newInstance(binding);
        } catch (Exception e) {
            throw new JMSBindingException("Unable to create the JMS message processor " + className, e);
        }
    }

    public void onMessage(Message request) {
        Object result;
        try {
            String operationName = requestProcessor.getOperationName(request);
            Object payload = requestProcessor.extractPayloadFromJMSMessage(request);
            // An array payload becomes the argument list and any other payload a single argument:
            // payload "x" is invoked as new Object[] {"x"}.
            result = service.getRuntimeWire(binding).invoke(findOperation(operationName),
                payload instanceof Object[] ? (Object[]) payload : new Object[] {payload});
        } catch (Throwable t) {
            logger.log("Error serving JMS message on binding " + binding.getName(), t);
            result = t instanceof Exception ? t : new Exception(t);
        }
        // Reply failures are only logged, so the message is not handed back to the provider as
        // failed.
        try {
            sendReply(request, result);
        } catch (Exception e) {
            logger.log("Unable to send the reply on binding " + binding.getName(), e);
        }
    }

    /** The operation of the service with the name; the only one when no name came. */
    private Operation findOperation(String name) {
        java.util.List<Operation> operations = service.getInterfaceContract().getInterface().getOperations();
        // The lone operation is used only when no name came and the interface has exactly one;
        // with several, a null name matches none and the lookup fails.
        if (name == null && operations.size() == 1) {
            return operations.get(0);
        }
        for (Operation op : operations) {
            if (op.getName().equals(name)) {
                return op;
            }
        }
        // The failure is caught in onMessage and sent back as the fault.
        throw new JMSBindingException("No operation " + name + " in the service of binding " + binding.getName());
    }

    private void sendReply(Message request, Object result) throws Exception {
        Destination replyTo = request.getJMSReplyTo();
        // With no reply destination the result, fault included, is dropped; a fault was already
        // logged.
        if (replyTo == null) {
            return;
        }
        Connection connection = resourceFactory.getConnection();
        // Stays null if createSession fails, so the finally block skips closing it but still gives
        // the connection back.
        Session session = null;
        try {
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Message reply = responseProcessor.insertPayloadIntoJMSMessage(session, result);
            // The requester pairs this reply with its request through the request's message id.
            reply.setJMSCorrelationID(request.getJMSMessageID());
            MessageProducer producer = session.createProducer(replyTo);
            try {
                // A negative time to live leaves the producer's own default in place.
                if (binding.getTimeToLive() >= 0) {
                    producer.setTimeToLive(binding.getTimeToLive());
                }
                producer.send(reply);
            } finally {
                // Closed even when the send fails.
                producer.close();
            }
        } finally {
            if (session != null) {
                try {
                    // A failed close is logged at debug level only, so the connection below is
                    // still given back to the factory.
                    session.close();
                } catch (JMSException e) {
                    logger.debug("Unable to close the reply session", e);
                }
            }
            resourceFactory.closeConnection(connection);
        }
    }
}
