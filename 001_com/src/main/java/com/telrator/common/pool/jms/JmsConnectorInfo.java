/*
 * Copies one repository connector's JMS factory names, JNDI settings, pool limits and group name
 * at construction, so later changes to that Connector are not seen through this object.
 */
package com.telrator.common.pool.jms;

import com.telrator.server.repository.Connector;

import java.util.HashMap;
import java.util.Map;

public class JmsConnectorInfo {

    private String m_Name;
    private String m_QueueConnectionFactory;
    private String m_TopicConnectionFactory;
    private String m_JndiContextFactory;
    private String m_JndiProviderUrl;
    private String m_JndiUser;
    /**
     * Kept as given; the pool decrypts it only when building the JNDI context, and passes it
     * unchanged to the connection factory wrappers.
     */
    private String m_JndiPassword;
    /**
     * Never null after construction; its entries go into every JNDI environment the pool builds.
     */
    private Map m_JndiProperties;
    /**
     * A zero in any of the three pool values makes the pool use its default; the maximum is raised
     * by one before that check.
     */
    private int m_Minpool;
    private int m_Maxpool;
    private int m_PoolTimeout;
    /**
     * May be null, in which case the pool name shows <NoGroup>.
     */
    private String m_Groupname;

    public JmsConnectorInfo(Connector connector) {
        m_Name = connector.getName();
        m_QueueConnectionFactory = connector.getQueueConnectionFactory();
        m_TopicConnectionFactory = connector.getTopicConnectionFactory();
        m_JndiContextFactory = connector.getJndiContextFactory();
        m_JndiProviderUrl = connector.getJndiProviderUrl();
        m_JndiUser = connector.getJndiUser();
        m_JndiPassword = connector.getJndiPassword();
        m_JndiProperties = new HashMap();
        // The entries are copied into a new map; a connector may have none.
        if (connector.getJndiProperties() != null)
            m_JndiProperties.putAll(connector.getJndiProperties());
        m_Minpool = connector.getMinpool();
        m_Maxpool = connector.getMaxpool();
        m_PoolTimeout = connector.getPoolTimeout();
        m_Groupname = connector.getGroupname();
    }

    public String getName() {
        return m_Name;
    }

    public String getQueueConnectionFactory() {
        return m_QueueConnectionFactory;
    }

    public String getTopicConnectionFactory() {
        return m_TopicConnectionFactory;
    }

    public String getJndiContextFactory() {
        return m_JndiContextFactory;
    }

    public String getJndiProviderUrl() {
        return m_JndiProviderUrl;
    }

    public String getJndiUser() {
        return m_JndiUser;
    }

    public String getJndiPassword() {
        return m_JndiPassword;
    }

    /**
     * Returns this object's own map, so changes a caller makes show up in later JNDI contexts.
     */
    public Map getJndiProperties() {
        return m_JndiProperties;
    }

    public int getMinpool() {
        return m_Minpool;
    }

    public int getMaxpool() {
        return m_Maxpool;
    }

    public int getPoolTimeout() {
        return m_PoolTimeout;
    }

    public String getGroupname() {
        return m_Groupname;
    }

}
