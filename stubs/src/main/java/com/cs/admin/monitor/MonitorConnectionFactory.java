/*
 * Stand-in for the factory of connections to the separate monitor process (com.cs.admin.monitor).
 * The monitor is not part of this project, so no connection can be made: createConnection always
 * fails, naming the host and port it was asked for.
 */
package com.cs.admin.monitor;

public class MonitorConnectionFactory {

  private MonitorConnectionFactory() {
  }

  public static MonitorConnection createConnection(String hostName, int port, String userName, String password,
      int timeoutMillis) throws Exception {
    throw new java.net.ConnectException("No monitor process at " + hostName + ":" + port
        + ": the monitor is not part of this build");
  }
}
