/*
 * Connection factory that, before each connection is made, pushes fault-tolerance and timeout
 * settings onto the wrapped factory by reflection and then marks the new wrapper SONIC_VENDOR. The
 * vendor factory class is loaded once, when this class initialises, through loadDriver; if that
 * returns null the settings step is skipped and create behaves like the base class. The
 * constructor fills the four settings with the defaults, and the setters may change them before
 * later create calls.
 */
package com.telrator.common.pool.jms.impl;

import com.telrator.common.pool.PoolableInvalidException;
import com.telrator.common.pool.jms.JmsPoolConstants;

import javax.jms.ConnectionFactory;

public class SonicConnectionFactory extends AbstractJmsConnectionFactory implements JmsPoolConstants
{
    
    public static int DEFAULT_FAULT_TO_TOLERANT_RECONNECT_TIMEOUT = 60; //seconds
    public static int DEFAULT_INITIAL_CONNECT_TIMEOUT = 30; //seconds
    public static int DEFAULT_RECONNECT_TIMEOUT = 0; //seconds
    public static int DEFAULT_RECONNECT_INTERVAL = 30; //seconds
    
    /**
     * A value of 0 means the matching setter is not invoked, leaving the wrapped factory's own
     * setting in place.
     */
    private int m_faultTolerantReconnctTimeout = 0;
    private int m_initConnectTimeout = 0; 
    private int m_reconnectTimeout = 0; 
    private int m_reconnectInterval = 0; 
    
    private String connUrls;
    
    /**
     * Runs once at class initialisation; null if the class or its jar could not be found.
     */
    private static Class connFactoryCls = AbstractJmsConnectionFactory.loadDriver(SONIC_CONNECTION_FACTORY);
    
    public SonicConnectionFactory(ConnectionFactory cf, String username, String password)
    {
        super(cf, username, password);      
        
        setInitConnectTimeout(DEFAULT_INITIAL_CONNECT_TIMEOUT);
        setFaultTolerantReconnectTimeout(DEFAULT_FAULT_TO_TOLERANT_RECONNECT_TIMEOUT);
        setReconnectTimeout(DEFAULT_RECONNECT_TIMEOUT);
        setReconnectInterval(DEFAULT_RECONNECT_INTERVAL);                      
    }
      
    public void setFaultTolerantReconnectTimeout(int seconds)
    {
        
        this.m_faultTolerantReconnctTimeout = seconds;
    }
    
    public int getFaultTolerantReconnectTimeout()
    {
        return this.m_faultTolerantReconnctTimeout;
    }
    
    public void setInitConnectTimeout(int seconds)
    {
        this.m_initConnectTimeout = seconds;
    }
    
    public int getInitconnectTimeout()
    {
        return this.m_initConnectTimeout;
    }
    
    public void setReconnectTimeout( int reconnectTimeout)
    {
        this.m_reconnectTimeout = reconnectTimeout;
    }
    
    public int getReconnectTimeout()
    {
        return this.m_reconnectTimeout;
    }
    
    public void setReconnectInterval( int reconnectInterval)
    {
        this.m_reconnectInterval = reconnectInterval;
    }
    
    public int getReconnectInterval()
    {
        return this.m_reconnectInterval;
    }
    
    public Object create(Object props) throws PoolableInvalidException
    {
        Class sonicConnFactoryCls = SonicConnectionFactory.connFactoryCls;
        // Settings are reapplied on every create because the wrapped factory is shared by all
        // connections from this instance.
        if(sonicConnFactoryCls != null)
        {
            // Fault tolerance is always switched on; the setter must take a Boolean object
            // parameter for getMethod to find it.
            Class[] paramTypes = new Class[] {Boolean.class};
            Object[] params = new Object[] {Boolean.TRUE};
            methodInvoke(sonicConnFactoryCls, SONIC_SET_FAULT_TOLERANT_METHOD, paramTypes, this.jmsConnectionFactory,params);
            
            // With the defaults, 60, 30 and 30 are applied, while the reconnect timeout of 0 is
            // skipped.
            if(m_faultTolerantReconnctTimeout != 0)
            {
                // These first two setters are looked up with Integer.class, the next two with the
                // primitive int type; getMethod needs the declared type to match.
                paramTypes = new Class[] {Integer.class};
                params = new Object[] {m_faultTolerantReconnctTimeout};
                methodInvoke(sonicConnFactoryCls, SONIC_SET_FAULT_TOLERANT_RECONNECT_TIMEOUT_METHOD, paramTypes, this.jmsConnectionFactory,params);
            }
            if(m_initConnectTimeout != 0)
            {
                paramTypes = new Class[] {Integer.class};
                params = new Object[] {m_initConnectTimeout};
                methodInvoke(sonicConnFactoryCls, SONIC_SET_INITIAL_CONNECT_TIMEOUT_METHOD, paramTypes, this.jmsConnectionFactory,params);
            }
            if(m_reconnectTimeout != 0)
            {
                paramTypes = new Class[] {Integer.TYPE};
                // The int is boxed into the params array and unboxed again by invoke for the
                // primitive parameter.
                params = new Object[] {m_reconnectTimeout};
                methodInvoke(sonicConnFactoryCls, SONIC_SET_RECONNECT_TIMEOUT_METHOD, paramTypes, this.jmsConnectionFactory,params);
            }
            if(m_reconnectInterval != 0)
            {
                paramTypes = new Class[] {Integer.TYPE};
                params = new Object[] {m_reconnectInterval};
                methodInvoke(sonicConnFactoryCls, SONIC_SET_RECONNECT_INTERVAL_METHOD, paramTypes, this.jmsConnectionFactory,params);
            }    
        }
        
        // Reached only if every reflective call succeeded; a failure there throws
        // PoolableInvalidException before any connection is made.
        CompositeJmsConnectionImpl compositeJmsConnection = (CompositeJmsConnectionImpl)super.create(props);
        // Overrides the OTHER_VENDOR default so holders of the wrapper can tell this vendor apart.
        compositeJmsConnection.setVendor(JmsPoolConstants.SONIC_VENDOR);        
        return compositeJmsConnection;
    }
    
         
}
