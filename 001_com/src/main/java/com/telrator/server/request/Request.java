package com.telrator.server.request;

import com.telrator.common.memory.MemoryResourceInfo;
import com.telrator.common.request.RequestConstants;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.qe.QueryStats;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.session.Session;

/**
 * This interface represents a request. It is a common interface for both a 
 * procedure request and an sql statement request. The purpose of this interface
 * is to provide a common base for interfaces implementing hook or throttling
 * request.
 */
public interface Request extends RequestConstants {
  int REQUEST_EXEC_PRIORITY = 1;

  /** Request states; each indexes AbstractRequest.STATUS_NAMES. */
  int REQUEST_STATUS_STARTED = 1;
  int REQUEST_STATUS_RUNNING = 2;
  int REQUEST_STATUS_WAITING = 3;
  int REQUEST_STATUS_COMPLETED = 4;
  int REQUEST_STATUS_CLOSING = 5;
  int REQUEST_STATUS_SUCCESS = 6;
  int REQUEST_STATUS_FAILED = 7;
  int REQUEST_STATUS_TERMINATED = 8;
  int REQUEST_STATUS_COMMITTED = 9;
  int REQUEST_STATUS_ROLLED_BACK = 10;
  int REQUEST_STATUS_CANCEL_PENDING = 11;

  /**
   * A flag that signals that the data source to use should be the data source
   * on the session (as opposed to on the request).
   */
  int USE_SESSION_DS = 0x80000000; 

  /**
   * A flag that signals the request to execute internally, without a 
   * data source.
   */
  int INTERNAL_DS = -1;
  
  /**
   * Hook wrappers throttle first and hand the returned id to the real request through setEventId,
   * starting from -1.
   */
  long getEventId();
  void setEventId(long eventId);
  
  /**
   * The request ID is an integer identifier for this request.
   */
  long getRequestId();
  
  /**
   * Get a string describing the type of this request
   * @return type
   */
  String getRequestType();

  RequestEnvironment getEnvironment();
  
  /**
   * This may be null, so use hasParentRequest before getParentId.
   */
  Request getParentRequest();
  
  /**
   * Indicates if the request was requested by the server and is considered to be
   * internal.
   * @return true if the request is internal
   */
  boolean isInternal();

  /**
   * Flags and returns a flag indicating that the vm may be running
   * low on memory when this request is running.
   */
  boolean isOutOfMemorySuspect();
  void setOutOfMemorySuspect(boolean outOfMemorySuspect);

  ModuleManager getModuleManager();
  Session getSession();
  // shortcuts for getSession()
  long getSessionId();
  long getTransactionId();
  long getSessionUserId();
  String getSessionUserName();
  int getSessionClientType();
  String getSessionDomainName();
  // for parent request id
  long getParentId();
  boolean hasParentRequest();

  TransactionContext getTransactionContext();
  MemoryResourceInfo getMemoryInfo();
  RepositoryConnection getRepositoryConnection();
  int getStatus();
  void setStatus(int status);

  /**
   * Gets the start time for this request.
   * 
   * @return start time (in milliseconds)
   */
  long getStartTime();

  long getWaitTime();
  long getEndTime();
  long getBytesIn();
  long getBytesOut();
  void incrementBytesIn(long bytesIn);
  void incrementBytesOut(long bytesOut);

  /**
   * Hook wrappers cancel and close both the real request and the hook.
   */
  void cancel();
  void close(int status);
  boolean isClosed();

  Throwable getException();
  String getExceptionMessage();

  /**
   * 
   * @return the source code, suitable for logging
   */
  String getSourceCode();

  /**
   * @return a number of rows affected for updates only, -1 if the feature is not supported.
   */
  int getNumRowsAffected();

  /**
   * This may be null, as in HookRequest.
   */
  QueryStats getQueryStats();

  DeadRequest generateDeadRequest();
}
