/*
 * Connection factory for brokers without vendor-specific setup: it creates the connection through
 * the base class and marks the wrapper OTHER_VENDOR.
 */
package com.telrator.common.pool.jms.impl;

import com.telrator.common.pool.PoolableInvalidException;
import com.telrator.common.pool.jms.JmsPoolConstants;

import javax.jms.ConnectionFactory;

public class DefaultJmsConnectionFactory extends AbstractJmsConnectionFactory
{
    
    public DefaultJmsConnectionFactory(ConnectionFactory cf, String username, String password)
    {
        super(cf, username, password);
    }
      
    public Object create(Object props) throws PoolableInvalidException
    {
        CompositeJmsConnectionImpl compositeJmsConnection = (CompositeJmsConnectionImpl) super.create(props);
        // The wrapper already defaults to OTHER_VENDOR; this sets it explicitly.
        compositeJmsConnection.setVendor(JmsPoolConstants.OTHER_VENDOR);
        
        return compositeJmsConnection;
    }
}
