/*
 * Lists the figures read for the system console: server name, memory use text, and session,
 * request and data source counts.
 */
package com.telrator.server.services.system;

public interface SystemConsoleInterface {

   public String getServerName();

   public String memoryUtilization();

   public int totalSessions();

   public int activeSessions();

   public int totalServerRequests();

   public int activeServerRequests();

   public int totalDataSourceRequests();

   public int activeDataSourceRequests();

}
