/*
 * A mutable bean that carries a JMS connector's settings on top of the common connector fields.
 * Each field has a plain getter and setter, and no setter checks one field against another.
 */
package com.telrator.server.api.core;

import com.telrator.common.api.AttributeList;

/**
 * A JMS connector: how to reach the JMS provider (directly or through JNDI) and the pool of
 * connections to it. Passwords are held in clear text until they are stored.
 */
public class ApiJmsConnector extends ApiConnector
{
    /**
     * Chooses between the direct settings (the jms fields) and the JNDI settings (the jndi
     * fields); setting it changes no other field.
     */
    private boolean useJndi;
    private String jmsConnectionUrl;
    private String jmsUser;
    private String jmsPassword;
    private String jmsClientid;
    /**
     * The setter stores the given list itself rather than a copy, so later changes to that list
     * show through here.
     */
    private AttributeList jmsProperties;
    /**
     * Names of the factories for queue and topic connections; either may stay null, since nothing
     * here requires them.
     */
    private String queueConnectionFactory;
    private String topicConnectionFactory;
    /**
     * The JNDI context settings, the counterpart of the jms fields for the JNDI way of reaching
     * the provider.
     */
    private String jndiContextFactory;
    private String jndiProviderUrl;
    private String jndiUser;
    private String jndiPassword;
    private AttributeList jndiProperties;
    /**
     * The pool bounds and timeout are ints with no range check: a setter accepts any value, and a
     * field that is never set stays 0.
     */
    private int minpool;
    private int maxpool;
    private int pooltimeout;

    public boolean isUseJndi() { return useJndi; }
    public void setUseJndi(boolean useJndi) { this.useJndi = useJndi; }

    public String getJmsConnectionUrl() { return jmsConnectionUrl; }
    public void setJmsConnectionUrl(String jmsConnectionUrl) { this.jmsConnectionUrl = jmsConnectionUrl; }

    public String getJmsUser() { return jmsUser; }
    public void setJmsUser(String jmsUser) { this.jmsUser = jmsUser; }

    public String getJmsPassword() { return jmsPassword; }
    public void setJmsPassword(String jmsPassword) { this.jmsPassword = jmsPassword; }

    public String getJmsClientid() { return jmsClientid; }
    public void setJmsClientid(String jmsClientid) { this.jmsClientid = jmsClientid; }

    public AttributeList getJmsProperties() { return jmsProperties; }
    public void setJmsProperties(AttributeList jmsProperties) { this.jmsProperties = jmsProperties; }

    public String getQueueConnectionFactory() { return queueConnectionFactory; }
    public void setQueueConnectionFactory(String queueConnectionFactory) { this.queueConnectionFactory = queueConnectionFactory; }

    public String getTopicConnectionFactory() { return topicConnectionFactory; }
    public void setTopicConnectionFactory(String topicConnectionFactory) { this.topicConnectionFactory = topicConnectionFactory; }

    public String getJndiContextFactory() { return jndiContextFactory; }
    public void setJndiContextFactory(String jndiContextFactory) { this.jndiContextFactory = jndiContextFactory; }

    public String getJndiProviderUrl() { return jndiProviderUrl; }
    public void setJndiProviderUrl(String jndiProviderUrl) { this.jndiProviderUrl = jndiProviderUrl; }

    public String getJndiUser() { return jndiUser; }
    public void setJndiUser(String jndiUser) { this.jndiUser = jndiUser; }

    public String getJndiPassword() { return jndiPassword; }
    public void setJndiPassword(String jndiPassword) { this.jndiPassword = jndiPassword; }

    public AttributeList getJndiProperties() { return jndiProperties; }
    public void setJndiProperties(AttributeList jndiProperties) { this.jndiProperties = jndiProperties; }

    public int getMinpool() { return minpool; }
    public void setMinpool(int minpool) { this.minpool = minpool; }

    public int getMaxpool() { return maxpool; }
    public void setMaxpool(int maxpool) { this.maxpool = maxpool; }

    public int getPooltimeout() { return pooltimeout; }
    public void setPooltimeout(int pooltimeout) { this.pooltimeout = pooltimeout; }
}
