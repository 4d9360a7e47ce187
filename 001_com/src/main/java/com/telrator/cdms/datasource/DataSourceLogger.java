package com.telrator.cdms.datasource;

import com.telrator.common.logging.Logger;

/**
 * Logs the requests sent to data sources and the data they return, under the logger category
 * "com.telrator.cdms.datasource.DataSourceLogger": requests are logged at info level; returned data is
 * logged only when debug level is on. setHeader names the request that the following lines of the thread belong to.
 */
public class DataSourceLogger {
  private static final Logger logger = Logger.getLogger("com.telrator.cdms.datasource.DataSourceLogger");
  private static final DataSourceLogger instance = new DataSourceLogger();

  private final ThreadLocal<String> header = new ThreadLocal<String>();

  private DataSourceLogger() {
  }

  public static DataSourceLogger getInstance() {
    return instance;
  }

  public boolean canLogRequest() {
    return logger.isInfo();
  }

  public boolean canLogData() {
    return logger.isDebug();
  }

  public boolean needLog() {
    return canLogRequest() || canLogData();
  }

  public void setHeader(String path, long requestId, long sessionId, String dataSource) {
    header.set("[" + path + " request=" + requestId + " session=" + sessionId + " source=" + dataSource + "] ");
  }

  public void logRequest(String message) {
    String h = header.get();
    logger.info((h == null ? "" : h) + message);
  }
}
