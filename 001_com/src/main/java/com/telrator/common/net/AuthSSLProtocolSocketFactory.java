package com.telrator.common.net;

import com.telrator.common.logging.Logger;

/**
 * SSL set-up of the server's outgoing connections.
 */
public class AuthSSLProtocolSocketFactory {

  private static final Logger logger = Logger.getLogger(AuthSSLProtocolSocketFactory.class);

  /**
   * Turns on the JDK's SSL trace (javax.net.debug=ssl) while this class logs at debug level,
   * unless the property is already set.
   */
  public static void setUpSSLDiagnostics() {
    if (logger.isDebug() && System.getProperty("javax.net.debug") == null) {
      System.setProperty("javax.net.debug", "ssl");
    }
  }
}
