package com.telrator.server.soa.runtime.binding;

import com.telrator.server.repository.WsDataSourcePort;
import com.telrator.server.repository.WsOperation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Container class to cache JMS consumer properties from the port and its operations
 */
public class JMSConsumerProperties
{
    private static class OperationProperties
    {
        public long timeout;
        public String messageType;
    }

    // the default message timeout on the port
    private long defaultTimeout;
    // expiration of message (0 means no expiration)
    private long expiry;
    // delivery mode (persistency)
    private int deliveryMode;
    // priority of a message
    private int priority;
    // a map of operations and their timeout and message type values
    private Map<String,OperationProperties> operationProperties = new HashMap<String,OperationProperties>();

    /**
     * Constructor to retrieve JMS consumer port properties from a WsPort and its operations
     *
     * @param port the port whose properties we are interested in
     */
    public JMSConsumerProperties( WsDataSourcePort port )
    {
        // Parsing out operation timeout and message type
        for( Iterator operationIterator = port.getOperations().iterator(); operationIterator.hasNext(); )
        {
            WsOperation operation = (WsOperation) operationIterator.next();

            // By default, timeout retrieval will give 0 which is fine
            if( operation.getAttribute( "timeout" ) != null )
            {
                //sometimes timeout can be an empty string. give us a default of 0 in that case
                if (operation.getAttribute("timeout").toString().equals(""))
                {
                    setTimeout(operation.getName(),0);
                }
                else
                {
                    setTimeout(operation.getName(),(Long)operation.getAttribute("timeout"));
                }
            }

            if (operation.getAttribute("messageType")!=null)
            {
                setMessageType(operation.getName(), (String) operation.getAttribute("messageType"));
            }
        }

        Integer ival =  (Integer)port.getBindingproperty("bindingPropertyDelieveryMode");
        deliveryMode = (ival != null) ? ival.intValue() : 1;

        Long lval = (Long) port.getBindingproperty("bindingPropertyExpiry");
        expiry = (lval != null) ? lval.longValue() : 0l;

        ival = (Integer)port.getBindingproperty("bindingPropertyPriority");
        priority = (ival != null) ? ival.intValue() : 4;

        defaultTimeout = port.getTimeout();
    }

    public void setTimeout( String operationName, long timeout )
    {
        OperationProperties props = operationProperties.get(operationName);
        if (props == null) {
            props = new OperationProperties();
            operationProperties.put(operationName, props);
        }
        props.timeout = timeout;
    }

    public void setMessageType( String operationName, String messageType )
    {
        OperationProperties props = operationProperties.get(operationName);
        if (props == null) {
            props = new OperationProperties();
            operationProperties.put(operationName, props);
        }
        props.messageType = messageType;
    }

    public long getTimeout( String operationName )
    {
        OperationProperties props = operationProperties.get(operationName);
        return props == null ? 0 : props.timeout;
    }

    public String getMessageType( String operationName )
    {
        OperationProperties props = operationProperties.get(operationName);
        return props == null ? "Text" : props.messageType;
    }

    public int getDeliveryMode()
    {
        return deliveryMode;
    }

    public long getDefaultTimeout()
    {
        return defaultTimeout;
    }

    public long getExpiry()
    {
        return expiry;
    }

    public int getPriority()
    {
        return priority;
    }
}
