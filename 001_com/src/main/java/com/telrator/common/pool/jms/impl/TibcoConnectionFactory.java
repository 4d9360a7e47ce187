/*
 * Configures a TIBCO JMS connection factory with reconnect settings, passes connection creation to
 * the shared JMS factory logic, and then tags the result with the TIBCO vendor id. The constructor
 * sets the three reconnect values from the public defaults, and the setters can change them before
 * create runs. Each create call pushes them onto the wrapped factory object by reflection against
 * the class held in connFactoryCls.
 */
package com.telrator.common.pool.jms.impl;

import com.telrator.common.logging.Logger;
import com.telrator.common.pool.PoolableInvalidException;
import com.telrator.common.pool.jms.JmsPoolConstants;

import javax.jms.ConnectionFactory;

public class TibcoConnectionFactory extends AbstractJmsConnectionFactory implements JmsPoolConstants {
   private static Logger logger = Logger.getLogger(SonicConnectionFactory.class);

   /**
    * The constructor applies these defaults: 10 attempts, with delay and timeout both set to 1000,
    * each passed to the vendor setters as an int.
    */
   public static int DEFAULT_RECONN_ATTEMPT_COUNT = 10;
   public static int DEFAULT_RECONN_ATTEMPT_DELAY = 1000;
   public static int DEFAULT_RECONN_ATTEMPT_TIMEOUT = 1000;

   private int m_reconnAttemptCount;
   private int m_reconnAttemptDelay;
   private int m_reconnAttemptTimeout;

   /**
    * Looked up once when the class initialises. When it is null, create skips every reconnect
    * setter and only delegates to the superclass.
    */
   private static Class connFactoryCls = loadDriver("com.tibco.tibjms.TibjmsConnectionFactory");

   public TibcoConnectionFactory(ConnectionFactory cf, String username, String password) {
      super(cf, username, password);
      setReconnAttemptCount(DEFAULT_RECONN_ATTEMPT_COUNT);
      setReconnAttemptDelay(DEFAULT_RECONN_ATTEMPT_DELAY);
      setReconnAttemptTimeout(DEFAULT_RECONN_ATTEMPT_TIMEOUT);
   }

   public void setReconnAttemptCount(int reconnAttemptCount) {
      m_reconnAttemptCount = reconnAttemptCount;
   }

   public void setReconnAttemptDelay(int reconnAttemptDelay) {
      m_reconnAttemptDelay = reconnAttemptDelay;
   }

   public void setReconnAttemptTimeout(int reconnAttemptTimeout) {
      m_reconnAttemptTimeout = reconnAttemptTimeout;
   }

   @Override
   public Object create(Object props) throws PoolableInvalidException {
      // The settings are reapplied to the wrapped factory on every create, so a setter call made
      // between two creates takes effect on the next one.
      Object tibcoConnFactory = jmsConnectionFactory;
      Class tibcoConnFactoryCls = connFactoryCls;

      if (connFactoryCls != null) {
         // A value of zero leaves that vendor setting untouched. For example, after
         // setReconnAttemptDelay(0), only the count and timeout setters are invoked.
         if (m_reconnAttemptCount != 0) {
            Class[] paramTypes = new Class[1];
            paramTypes[0] = int.class;
            Object[] params = new Object[1];
            params[0] = Integer.valueOf(m_reconnAttemptCount);
            methodInvoke(tibcoConnFactoryCls, "setReconnAttemptCount", paramTypes, tibcoConnFactory, params);
         }
         if (m_reconnAttemptDelay != 0) {
            Class[] paramTypes = new Class[1];
            paramTypes[0] = int.class;
            Object[] params = new Object[1];
            params[0] = Integer.valueOf(m_reconnAttemptDelay);
            methodInvoke(tibcoConnFactoryCls, "setReconnAttemptDelay", paramTypes, tibcoConnFactory, params);
         }
         if (m_reconnAttemptTimeout != 0) {
            Class[] paramTypes = new Class[1];
            paramTypes[0] = int.class;
            Object[] params = new Object[1];
            params[0] = Integer.valueOf(m_reconnAttemptTimeout);
            methodInvoke(tibcoConnFactoryCls, "setReconnAttemptTimeout", paramTypes, tibcoConnFactory, params);
         }
      }
      // The cast expects the superclass to return a CompositeJmsConnectionImpl. Any other type
      // raises ClassCastException here.
      CompositeJmsConnectionImpl compositeJmsConnection = (CompositeJmsConnectionImpl)super.create(props);
      // vendor id for TIBCO
      compositeJmsConnection.setVendor(JmsPoolConstants.TIBCO_VENDOR);
      return compositeJmsConnection;
   }
}
