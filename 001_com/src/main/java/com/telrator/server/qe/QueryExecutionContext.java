/*
 * Carries one query's state: its request, its transaction context, its memory allotment, and a
 * QueryMetaInfo that is created with the context and kept for its whole life. Setting a request
 * fills in the transaction and memory only where they are still unset, so values set earlier win.
 * A transaction set without a request applies that transaction's request environment instead.
 */
package com.telrator.server.qe;

import com.telrator.common.memory.MemoryResourceInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

/**
 * The state one query runs with: the request and transaction it belongs to, the memory it may
 * take, and its QueryMetaInfo. Setting the request takes over the request's environment options.
 */
public class QueryExecutionContext {
  private Request request;
  private TransactionContext transactionContext;
  private MemoryResourceInfo memoryResourceInfo;
  private final QueryMetaInfo queryMetaInfo = new QueryMetaInfo();

  public QueryExecutionContext() {
  }

  public Request getRequest() {
    return request;
  }

  public void setRequest(Request request) {
    this.request = request;
    if (request != null) {
      queryMetaInfo.initialize(request.getEnvironment());
      // This only fills a gap, so a transaction context set before the request keeps priority over
      // the request's own.
      if (transactionContext == null)
        transactionContext = request.getTransactionContext();
      if (memoryResourceInfo == null)
        memoryResourceInfo = request.getMemoryInfo();
    }
  }

  public TransactionContext getTransactionContext() {
    return transactionContext;
  }

  public void setTransactionContext(TransactionContext transactionContext) {
    this.transactionContext = transactionContext;
    // With a request already set, its environment has been applied, so the transaction's
    // environment is skipped.
    if (transactionContext != null && request == null)
      queryMetaInfo.initialize(transactionContext.getRequestEnvironment());
  }

  public MemoryResourceInfo getMemoryResourceInfo() {
    return memoryResourceInfo;
  }

  public void setMemoryResourceInfo(MemoryResourceInfo memoryResourceInfo) {
    this.memoryResourceInfo = memoryResourceInfo;
  }

  public QueryMetaInfo getQueryMetaInfo() {
    return queryMetaInfo;
  }
}
