package com.telrator.client.data.admin.resource;

import javax.xml.namespace.QName;

/**
 * The JMS connector of the admin API; only its schema type is needed to recognize it.
 */
public final class CaJmsConnector {

  public static final QName XS_TYPE = new QName("http://www.telrator.com/services/system/admin/resource", "jmsConnector");

  private CaJmsConnector() {
  }
}
