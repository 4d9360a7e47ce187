/*
 * Pool factory that makes sessions on one fixed CompositeJmsConnectionImpl: each create opens a
 * non-transacted AUTO_ACKNOWLEDGE session and wraps it in CompositeJmsSessionImpl, while destroy
 * and deactivate leave the session untouched.
 */
package com.telrator.common.pool.jms.impl;

import com.telrator.common.logging.Logger;
import com.telrator.common.pool.AbstractPoolableFactory;
import com.telrator.common.pool.PoolableInvalidException;

import javax.jms.Session;

public class DefaultJmsSessionFactory extends AbstractPoolableFactory
{
    
    private static Logger logger = Logger.getLogger(DefaultJmsSessionFactory.class); 

    private CompositeJmsConnectionImpl m_CompositeJmsConn;
    
    DefaultJmsSessionFactory(CompositeJmsConnectionImpl compositeJmsConn)
    {
        m_CompositeJmsConn = compositeJmsConn;
    }
       
    public Object create(Object props) throws PoolableInvalidException
    {        
        try
        {      
            CompositeJmsConnectionImpl compositeJmsConn = m_CompositeJmsConn;
            // A missing connection raises IllegalStateException, which the catch below turns into
            // PoolableInvalidException like any other failure.
            if(compositeJmsConn == null)
                throw new IllegalStateException("Unable to create session due to invalid JMS connection");        
            // _createSession lets the provider's exception reach the catch unwrapped.
            Session session = m_CompositeJmsConn._createSession(false, Session.AUTO_ACKNOWLEDGE);
            return new CompositeJmsSessionImpl(m_CompositeJmsConn, session);
        } catch (Exception e) {
            throw new PoolableInvalidException(e);
        }                
    }

    public void destroy(Object poolable, long timeout)
    {

        // don't do anything because we need to let Composite free it up
        CompositeJmsSessionImpl session = (CompositeJmsSessionImpl)poolable;
    }

    /**
     * No check is made on return to the pool, unlike the connection factories' deactivate.
     */
    public void deactivate(Object poolable) throws PoolableInvalidException
    {        
    }    
}
