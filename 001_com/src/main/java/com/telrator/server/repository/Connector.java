/*
 * Gives a typed view over a connector's attributes. Each getter reads a named attribute from the
 * decorated metadata, and each setter writes it back. The settings cover JMS connection details,
 * JNDI lookup, pool sizing, host and port, group name and enablement. Number and flag getters
 * return 0 or false when the attribute is unset, while string and map getters return null. The
 * queue factory, topic factory, JNDI context factory and provider URL setters trim surrounding
 * whitespace before storing.
 */
package com.telrator.server.repository;

import java.util.Map;

public class Connector extends ContainerDecorator {

    /**
     * A connector shares type 1 with other container entries; subtype -305 is what distinguishes
     * it.
     */
    public static final short TYPE = 1;
    public static final short SUBTYPE = -305;

    /**
     * Attribute keys under which each setting is stored; changing a key's text changes which
     * stored value the matching getter reads.
     */
    public static final String ATTR_GROUP_NAME = "groupName";
    public static final String ATTR_CONNECTOR_TYPE = "type";
    public static final String ATTR_USE_JNDI = "useJndi";
    public static final String ATTR_JMS_CONNECTION_URL = "jmsConnectionUrl";
    public static final String ATTR_JMS_USER = "jmsUser";
    public static final String ATTR_JMS_PASSWORD = "jmsPassword";
    public static final String ATTR_JMS_CLIENTID = "jmsClientid";
    public static final String ATTR_JMS_PROPERTIES = "jmsProperties";
    public static final String ATTR_QUEUE_CONNECTION_FACTORY = "queueConnectionFactory";
    public static final String ATTR_TOPIC_CONNECTION_FACTORY = "topicConnectionFactory";
    public static final String ATTR_JNDI_CONTEXT_FACTORY = "jndiContextfactory";
    public static final String ATTR_JNDI_PROVIDER_URL = "jndiProviderUrl";
    public static final String ATTR_JNDI_USER = "jndiUser";
    public static final String ATTR_JNDI_PASSWORD = "jndiPassword";
    public static final String ATTR_JNDI_PROPERTIES = "jndiProperties";
    public static final String ATTR_MINPOOL = "minPool";
    public static final String ATTR_MAXPOOL = "maxPool";
    public static final String ATTR_POOLTIMEOUT = "poolTimeout";
    public static final String ATTR_PORT_NUMBER = "portNumber";
    public static final String ATTR_HOSTNAME = "hostname";
    public static final String ATTR_ENABLED = "enabled";


    public Connector(Metadata metadata) {
        super(metadata);
    }

    public String getConnectorType () {
        return (String) getAttribute(ATTR_CONNECTOR_TYPE);
    }

    public void setConnectorType (String connectorType) {
        setAttribute(ATTR_CONNECTOR_TYPE, connectorType);
    }

    public boolean useJNDI () {
        // The stored value must be a Boolean; a missing attribute reads as false, so JNDI is off
        // until set.
        Boolean value = (Boolean) getAttribute(ATTR_USE_JNDI);
        return (value == null ? false : value.booleanValue());
    }

    public void setUseJNDI (boolean useJndi) {
        // The boolean is autoboxed to Boolean, the type useJNDI casts back to.
        setAttribute(ATTR_USE_JNDI, useJndi);
    }

    public String getJMSConnectionUrl () {
        // The JMS URL is stored untrimmed, unlike the JNDI provider URL.
        return (String) getAttribute(ATTR_JMS_CONNECTION_URL);
    }

    public void setJMSConnectionUrl (String jmsConnectionUrl) {
        setAttribute(ATTR_JMS_CONNECTION_URL, jmsConnectionUrl);
    }

    public String getJMSUser () {
        return (String) getAttribute(ATTR_JMS_USER);
    }

    public void setJMSUser (String jmsUser) {
        setAttribute(ATTR_JMS_USER, jmsUser);
    }

    public String getJMSPassword () {
        return (String) getAttribute(ATTR_JMS_PASSWORD);
    }

    public void setJMSPassword (String jmsPassword) {
        setAttribute(ATTR_JMS_PASSWORD, jmsPassword);
    }

    public String getJMSClientid () {
        return (String) getAttribute(ATTR_JMS_CLIENTID);
    }

    public void setJMSClientid (String jmsClientid) {
        setAttribute(ATTR_JMS_CLIENTID, jmsClientid);
    }

    /**
     * The properties map is stored as the attribute value itself; its key and value types are not
     * checked here.
     */
    public Map getJMSProperties () {
        return (Map) getAttribute(ATTR_JMS_PROPERTIES);
    }

    public void setJMSProperties (Map jmsProperties) {
        setAttribute(ATTR_JMS_PROPERTIES, jmsProperties);
    }

    public String getQueueConnectionFactory () {
        return (String) getAttribute(ATTR_QUEUE_CONNECTION_FACTORY);
    }

    public void setQueueConnectionFactory (String queueConnectionFactory) {
        // Trimming means "  qcf  " is stored as "qcf"; null is stored unchanged.
        if (queueConnectionFactory != null)
            queueConnectionFactory = queueConnectionFactory.trim();
        setAttribute(ATTR_QUEUE_CONNECTION_FACTORY, queueConnectionFactory);
    }

    public String getTopicConnectionFactory () {
        return (String) getAttribute(ATTR_TOPIC_CONNECTION_FACTORY);
    }

    public void setTopicConnectionFactory (String topicConnectionFactory) {
        // Same trimming rule as the queue connection factory.
        if (topicConnectionFactory != null)
            topicConnectionFactory = topicConnectionFactory.trim();
        setAttribute(ATTR_TOPIC_CONNECTION_FACTORY, topicConnectionFactory);
    }

    public String getJndiContextFactory () {
        return (String) getAttribute(ATTR_JNDI_CONTEXT_FACTORY);
    }

    public void setJndiContextFactory (String jndiContextFactory) {
        // Same trimming rule; null passes through unchanged.
        if (jndiContextFactory != null)
            jndiContextFactory = jndiContextFactory.trim();
        setAttribute(ATTR_JNDI_CONTEXT_FACTORY, jndiContextFactory);
    }

    public String getJndiProviderUrl () {
        return (String) getAttribute(ATTR_JNDI_PROVIDER_URL);
    }

    public void setJndiProviderUrl (String jndiProviderUrl) {
        // Same trimming rule; null passes through unchanged.
        if (jndiProviderUrl != null)
            jndiProviderUrl = jndiProviderUrl.trim();
        setAttribute(ATTR_JNDI_PROVIDER_URL, jndiProviderUrl);
    }

    public String getJndiUser () {
        return (String) getAttribute(ATTR_JNDI_USER);
    }

    /**
     * User and password values are stored without trimming, unlike the factory and URL settings.
     */
    public void setJndiUser (String jndiUser) {
        setAttribute(ATTR_JNDI_USER, jndiUser);
    }

    public String getJndiPassword () {
        return (String) getAttribute(ATTR_JNDI_PASSWORD);
    }

    public void setJndiPassword (String jndiPassword) {
        setAttribute(ATTR_JNDI_PASSWORD, jndiPassword);
    }

    public Map getJndiProperties () {
        return (Map) getAttribute(ATTR_JNDI_PROPERTIES);
    }

    public void setJndiProperties (Map jndiProperties) {
        setAttribute(ATTR_JNDI_PROPERTIES, jndiProperties);
    }

    public int getMinpool () {
        // Integer attributes read back as 0 when unset, so an unset pool size cannot be told apart
        // from an explicit 0.
        Integer value = (Integer) getAttribute(ATTR_MINPOOL);
        return (value == null ? 0 : value.intValue());
    }

    public void setMinpool (int minPool) {
        // The int is autoboxed to Integer, the type the getter casts back to.
        setAttribute(ATTR_MINPOOL, minPool);
    }

    public int getMaxpool () {
        Integer value = (Integer) getAttribute(ATTR_MAXPOOL);
        return (value == null ? 0 : value.intValue());
    }

    public void setMaxpool (int maxPool) {
        setAttribute(ATTR_MAXPOOL, maxPool);
    }

    public int getPoolTimeout () {
        Integer value = (Integer) getAttribute(ATTR_POOLTIMEOUT);
        // The same 0-when-unset rule applies to the timeout.
        return (value == null ? 0 : value.intValue());
    }

    public void setPoolTimeout (int poolTimeout) {
        setAttribute(ATTR_POOLTIMEOUT, poolTimeout);
    }

    public void setPortNumber (int portNumber) {
        setAttribute(ATTR_PORT_NUMBER, portNumber);
    }

    public int getPortNumber () {
        Integer value = (Integer) getAttribute(ATTR_PORT_NUMBER);
        // An unset port reads as 0.
        return (value == null ? 0 : value.intValue());
    }

    public String getHostname () {
        return (String) getAttribute(ATTR_HOSTNAME);
    }

    public void setHostname (String hostname) {
        setAttribute(ATTR_HOSTNAME, hostname);
    }

    public String getGroupname () {
        return (String) getAttribute(ATTR_GROUP_NAME);
    }

    public void setGroupname (String groupName) {
        setAttribute(ATTR_GROUP_NAME, groupName);
    }

    /**
     * Manage the enablement of this connector
     * @param enable
     */
    public void setEnable (boolean enable) {
        // Stored as a Boolean under "enabled"; the setter is setEnable while the matching getter
        // is getEnabled.
        setAttribute(ATTR_ENABLED, enable);
    }

    /**
     * Returns the enablement state of the connector
     * @return
     */
    public boolean getEnabled () {
        Boolean value = (Boolean) getAttribute(ATTR_ENABLED);
        // A connector with no enabled attribute reads as disabled.
        return (value == null ? false : value.booleanValue());
    }
    
}
