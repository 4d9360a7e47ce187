package com.telrator.server.soa.runtime.binding.jms.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.tuscany.sca.assembly.Binding;

/**
 * The model of a JMS binding of a SOA service or reference (SOAP over JMS): where its messages go
 * (destination, connection factory, JNDI), how requests and responses are made, and the
 * resources the runtime attaches to it as extensions.
 */
public class JMSBinding implements Binding {

    private String uri;
    private String name;
    private boolean unresolved;
    private final List<Object> extensions = new ArrayList<Object>();
    private String initialContextFactoryName;
    private String jndiURL;
    private String destinationName;
    private String destinationType;
    private String connectionFactoryName;
    private String responseDestinationCreate;
    private String correlationScheme;
    private String operationSelectorPropertyName;
    private String requestMessageProcessorName;
    private String responseMessageProcessorName;
    private String jmsResourceFactoryName;
    private boolean xmlFormat;
    private boolean fromBundle;
    private String msgType;
    private int timeToLive = -1;
    private int timeout;

    public String getURI() { return uri; }
    public void setURI(String uri) { this.uri = uri; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public boolean isUnresolved() { return unresolved; }
    public void setUnresolved(boolean unresolved) { this.unresolved = unresolved; }

    /** The resources held for the binding (the WS port, pools, tokens, properties). */
    public List<Object> getExtensions() { return extensions; }

    public String getInitialContextFactoryName() { return initialContextFactoryName; }
    public void setInitialContextFactoryName(String name) { this.initialContextFactoryName = name; }

    public String getJndiURL() { return jndiURL; }
    public void setJndiURL(String jndiURL) { this.jndiURL = jndiURL; }

    public String getDestinationName() { return destinationName; }
    public void setDestinationName(String destinationName) { this.destinationName = destinationName; }

    public void setDestinationType(String destinationType) { this.destinationType = destinationType; }

    public String getConnectionFactoryName() { return connectionFactoryName; }
    public void setConnectionFactoryName(String name) { this.connectionFactoryName = name; }

    public void setResponseDestinationCreate(String create) { this.responseDestinationCreate = create; }

    public void setCorrelationScheme(String correlationScheme) { this.correlationScheme = correlationScheme; }

    public String getOperationSelectorPropertyName() { return operationSelectorPropertyName; }
    public void setOperationSelectorPropertyName(String name) { this.operationSelectorPropertyName = name; }

    public String getRequestMessageProcessorName() { return requestMessageProcessorName; }
    public void setRequestMessageProcessorName(String name) { this.requestMessageProcessorName = name; }

    public String getResponseMessageProcessorName() { return responseMessageProcessorName; }
    public void setResponseMessageProcessorName(String name) { this.responseMessageProcessorName = name; }

    public void setJmsResourceFactoryName(String name) { this.jmsResourceFactoryName = name; }

    public boolean isXMLFormat() { return xmlFormat; }
    public void setXMLFormat(boolean xmlFormat) { this.xmlFormat = xmlFormat; }

    /** True for a binding read from a deployed bundle, which holds no WS port. */
    public boolean isFromBundle() { return fromBundle; }

    /** The JMS message type of a bundle's binding ("Text" or "Bytes"). */
    public String getMsgType() { return msgType; }

    /** Time to live of the messages sent, in milliseconds; -1 for the provider's default. */
    public int getTimeToLive() { return timeToLive; }
    public void setTimeToLive(int timeToLive) { this.timeToLive = timeToLive; }

    /** How long to wait for a response, in milliseconds. */
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
