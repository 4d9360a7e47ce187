/*
 * Forwards nearly every Request call to a single wrapped request. Subclasses such as
 * HookProcedureRequest and HookSqlRequest choose that request: the hook procedure request when one
 * exists, and the real request otherwise. The event id is the only state kept here instead of
 * forwarded. Session and transaction shortcuts are derived from the forwarded getSession and
 * getTransactionContext. The source code, row count, query statistics and type methods return
 * fixed defaults that the subclasses override.
 */
package com.telrator.server.request;

import com.telrator.common.memory.MemoryResourceInfo;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.qe.QueryStats;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.session.Session;

/**
 * HookRequest implements a wrapper for the actual request using a hook procedure.
 * <p/>
 * The class delegates the majority of the responsibility to the hook request/procedure.
 * Provides only the facility to get the actual request being run.
 */
public class HookRequest implements Request {
  /**
   * Delegate for identity, status, timing, byte counts, cancel and close; set once by the
   * constructor.
   */
  private Request request;
  /**
   * Stored only on this wrapper, so setEventId does not reach the wrapped request; it starts at 0.
   */
  private long eventId;

  public HookRequest(Request request) {
    this.request = request;
  }

  public Request getRequest() { return request; }

  @Override
  public long getEventId() {
    return eventId;
  }

  @Override
  public void setEventId(long eventId) {
    this.eventId = eventId;
  }

  @Override
  public long getRequestId() {
    return request.getRequestId();
  }

  @Override
  public RequestEnvironment getEnvironment() {
    return request.getEnvironment();
  }

  @Override
  public Request getParentRequest() {
    return request.getParentRequest();
  }

  @Override
  public boolean isInternal() { return request.isInternal(); }

  @Override
  public boolean isOutOfMemorySuspect() {
    return request.isOutOfMemorySuspect();
  }

  @Override
  public void setOutOfMemorySuspect(boolean outOfMemorySuspect) {
    request.setOutOfMemorySuspect(outOfMemorySuspect);
  }

  @Override
  public ModuleManager getModuleManager() {
    return request.getModuleManager();
  }

  @Override
  public Session getSession() {
    return request.getSession();
  }

  @Override
  public TransactionContext getTransactionContext() {
    return request.getTransactionContext();
  }

  @Override
  public MemoryResourceInfo getMemoryInfo() {
    return request.getMemoryInfo();
  }

  @Override
  public RepositoryConnection getRepositoryConnection() {
    return request.getRepositoryConnection();
  }

  @Override
  public int getStatus() {
    return request.getStatus();
  }

  @Override
  public void setStatus(int status) {
    // Forwarded, so a subclass that sets a temporary status around throttling changes the wrapped
    // request's status.
    request.setStatus(status);
  }

  @Override
  public long getStartTime() {
    return request.getStartTime();
  }

  @Override
  public long getWaitTime() {
    return request.getWaitTime();
  }

  @Override
  public long getEndTime() {
    return request.getEndTime();
  }

  @Override
  public long getBytesIn() {
    return request.getBytesIn();
  }

  @Override
  public long getBytesOut() {
    return request.getBytesOut();
  }

  @Override
  public void incrementBytesIn(long bytesIn) {
    request.incrementBytesIn(bytesIn);
  }

  @Override
  public void incrementBytesOut(long bytesOut) {
    request.incrementBytesOut(bytesOut);
  }

  @Override
  public void cancel() {
    request.cancel();
  }

  @Override
  public void close(int status) {
    request.close(status);
  }

  @Override
  public boolean isClosed() {
    return request.isClosed();
  }

  @Override
  public Throwable getException() {
    return request.getException();
  }

  @Override
  public String getExceptionMessage() {
    return request.getExceptionMessage();
  }

  @Override
  public String getSourceCode() {
    return null;
  }

  @Override
  public int getNumRowsAffected() {
    // -1 follows the Request contract for a request that does not report affected rows.
    return -1;
  }

  @Override
  public QueryStats getQueryStats() {
    return null;
  }

  @Override
  public String getRequestType() {
    return "Hook";
  }

  @Override
  public long getSessionId() {
    // Throws NullPointerException if the wrapped request has no session; the same holds for the
    // other session shortcuts below.
    return getSession().getId();
  }

  @Override
  public int getSessionClientType() {
    return getSession().getClientType();
  }

  @Override
  public long getTransactionId() {
    return getTransactionContext().getId();
  }

  @Override
  public String getSessionDomainName() {
    return getSession().getDomainName();
  }

  @Override
  public long getSessionUserId() {
    return getSession().getUserId();
  }

  @Override
  public String getSessionUserName() {
    return getSession().getUserName();
  }

  @Override
  public long getParentId() {
    // Dereferences the parent directly, so a top-level request throws NullPointerException here;
    // check hasParentRequest first.
    return getParentRequest().getRequestId();
  }

  @Override
  public DeadRequest generateDeadRequest() {
    // Passes this wrapper itself, not the delegate; the subclasses shown override this with their
    // own dead request types.
    return new DeadRequest(this);
  }

  @Override
  public boolean hasParentRequest() {
    return getParentRequest() != null;
  }

}
