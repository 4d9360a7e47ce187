package com.telrator.server.dbchannel;

import com.telrator.common.config.NewConfig;
import com.telrator.server.cluster.ClusterManager;
import com.telrator.server.module.ModuleManager;

import cs.jdbc.driver.protocol.Logger;

import java.util.List;

/**
 * CsConfig - a class representing Composite connection configuration information.
 *
 */

public class CsConfig {

  // ----- variables ---------------------------------------------------------

  private static Logger logger = new ServerLogger( CsConfig.class );

  // ----- constants ---------------------------------------------------------

  private static final String GLOBAL_TEST_MODE  = "global";

  private static final int DEFAULT_PORT         = 9401;

  private static final int DEFAULT_FETCH_ROWS    = 500;
  /**
   * 128 * 1024 = 131072 bytes.
   */
  private static final int DEFAULT_FETCH_BYTES   = 128 * 1024;

  private static final int DEFAULT_REQUEST_TIMEOUT = 0;
  private static final int DEFAULT_MAX_REQUESTS = 100;

  private static final int DEFAULT_SESSION_TIMEOUT = 0;
  private static final int DEFAULT_MAX_SESSIONS = 100;

  private static final int DEFAULT_PING_INTERVAL = 0;
  private static final int DEFAULT_PING_TIMEOUTWINDOW = 0;

  // ----- private methods ---------------------------------------------------

  /**
   * Get integer configuration property.
   *
   * @param nameIn Name of configuration property.
   * @param defaultValue Default value, used when the property is not set.
   *
   * @return configuration value.
   */
  private static int getIntProp( String nameIn, int defaultValue ) {
    // The value comes from NewConfig under nameIn; defaultValue is returned when it is not set.
    Integer value = NewConfig.getInteger( nameIn );
    return ( value != null ) ? value.intValue() : defaultValue;
  }

  // ----- public static methods ---------------------------------------------

  /**
   * Returns if this is global test mode.
   *
   * @param testMode Test mode.
   *
   * @return true if this is global test mode; otherwise false.
   */
  public static boolean isGlobalTestMode( String testMode ) {
    // Calling equals on the constant means a null testMode simply returns false.
    if ( GLOBAL_TEST_MODE.equals( testMode ) ) {
      return true;
    }
    return false;
  }

  // ----- get methods -------------------------------------------------------

  public int getPort() {
    return getIntProp( "/server/jdbc/communications/port", DEFAULT_PORT );
  }

  public int getFetchRows() {
    return getIntProp( "/server/jdbc/data/defaultFetchRows", DEFAULT_FETCH_ROWS );
  }

  public int getFetchBytes() {
    return getIntProp( "/server/jdbc/data/defaultFetchByteSize", DEFAULT_FETCH_BYTES );
  }

  public int getRequestTimeout() {
    return getIntProp( "/server/jdbc/request/defaultRequestTimeout", DEFAULT_REQUEST_TIMEOUT );
  }

  public int getMaxRequests() {
    return getIntProp( "/server/jdbc/request/maxRequests", DEFAULT_MAX_REQUESTS );
  }

  public int getSessionTimeout() {
    return getIntProp( "/server/jdbc/session/defaultSessionTimeout", DEFAULT_SESSION_TIMEOUT );
  }

  public int getMaxSessions() {
    return getIntProp( "/server/jdbc/session/maxSessions", DEFAULT_MAX_SESSIONS );
  }

  public int getPingInterval() {
    return getIntProp( "/server/jdbc/communications/pingInterval", DEFAULT_PING_INTERVAL );
  }

  public int getPingTimeoutWindow() {
    return getIntProp( "/server/jdbc/communications/pingTimeoutWindow", DEFAULT_PING_TIMEOUTWINDOW );
  }
  
  public String[] getClusterServers( ModuleManager moduleManager ) {
    ClusterManager clusterManager = moduleManager.getClusterManager();
    // Returns null, not an empty array, when there is no server node or it has no server list, so
    // callers must check for null. moduleManager and its cluster manager are dereferenced without
    // a check.
    if( clusterManager.getServerNode() == null ) {
      return null;
    }
    List<String> serverList = clusterManager.getServerNode().getClusterServerList();
    if( serverList == null ) {
      return null;
    }
    // The list is copied into a new array, so later changes to the node's list do not show in the
    // returned array.
    String[] ret = new String[serverList.size()];
    for( int i = 0; i < ret.length; i++ ) {
      ret[i] = serverList.get( i );
    }
    return ret;
  }

}
