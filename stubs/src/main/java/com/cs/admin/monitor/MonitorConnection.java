/*
 * Stand-in for the connection to the separate monitor process (com.cs.admin.monitor), which
 * starts, stops and restarts servers. That process is not part of this project; the stand-in's
 * factory reports it as unreachable.
 */
package com.cs.admin.monitor;

public interface MonitorConnection {

  void startServer(String hostName) throws Exception;

  void stopServer(String hostName) throws Exception;

  void restartServer(String hostName) throws Exception;
}
