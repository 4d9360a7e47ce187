/*
 * Ties a notification-sending bean's lifetime to the platform MBean server. The object name is
 * built on first use and then cached. initialize and tearDown both check registration before
 * acting, so calling either one twice does no harm. Failures in either are logged, not thrown, so
 * the subclass keeps running without management access.
 */
package com.telrator.common.jmx;

import com.telrator.common.logging.Logger;

import java.lang.management.ManagementFactory;

import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

/**
 * A management bean that sends notifications. initialize registers it with the platform MBean
 * server as com.telrator:type=&lt;class name&gt;, tearDown unregisters it.
 */
public abstract class AbstractMBean extends NotificationBroadcasterSupport {

  private static final Logger logger = Logger.getLogger(AbstractMBean.class);

  private ObjectName objectName;

  public AbstractMBean(MBeanNotificationInfo... notificationInfo) {
    super(notificationInfo);
  }

  public ObjectName getObjectName() throws Exception {
    if (objectName == null) {
      objectName = new ObjectName("com.telrator", "type", getClass().getSimpleName());
    }
    return objectName;
  }

  protected void initialize() {
    try {
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      // Without this check a second initialize would fail, because the server refuses a second
      // bean under the same name.
      if (!server.isRegistered(getObjectName())) {
        server.registerMBean(this, getObjectName());
      }
    } catch (Exception e) {
      logger.log("Cannot register management bean " + getClass().getName(), e);
    }
  }

  protected void tearDown() {
    try {
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      if (server.isRegistered(getObjectName())) {
        server.unregisterMBean(getObjectName());
      }
    } catch (Exception e) {
      logger.log("Cannot unregister management bean " + getClass().getName(), e);
    }
  }
}
