package com.telrator.server.request;

import com.telrator.common.repository.Path;
import com.telrator.common.services.Provided;
import com.telrator.common.services.SingletonProvider;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;

public interface HookManager extends Provided {
  /**
   * Shared provider whose default instance is DefaultHookManager.getInstance(). As an interface
   * field it is implicitly static final and is created once, when the interface is initialized.
   */
  SingletonProvider<HookManager> Provider = new SingletonProvider<HookManager>(HookManager.class, DefaultHookManager.getInstance());
  
  // constants identify the type of hook, used by procedure invoked by hook 
  public static final int HOOK_TYPE_SQL       = 1; // sql statement hook
  /**
   * These values go into the hook procedure's first input as an INT32, so the hook can tell an SQL
   * statement from a procedure call. Changing them or making them collide would mislead every hook
   * procedure.
   */
  public static final int HOOK_TYPE_PROCEDURE = 2; // procedure hook
  
  /**
   * Returns the names of all potential hooks in a properly configured repository.
   * 
   * @return potential hook names for the local repository
   */
  String[] getPotentialHooks(RepositoryConnection conn);

  /**
   * Gets the names of the currently enabled hooks. 
   * 
   * @return enabled hook names for the local repository
   */
  String[] getHooks(RepositoryConnection conn);

  /**
   * Sets the names of the currently enabled hooks.
   * 
   * @param hookNames string array of hook names
   */
  void setHooks(RepositoryConnection conn, String[] hookNames);

  /**
   * Gets the user defined hook procedure based on the specified procedure type.
   * 
   * @param procedureType hook procedure type
   * @param ctx transaction context
   * 
   * @return the requested hook specified by the procedure type
   */
  Procedure getHookProcedure(int procedureType, TransactionContext ctx);

  /**
   * Creates a SQL request for the specified sql text within the context of
   * the parent request.
   * 
   * @param parentReq parent request initiating this call
   * @param txCtx transaction context
   * @param dataSourceId id of the data source to submit the sql request to
   * @param sqlText sql text to execute against the given data source
   * 
   * @return sql request wrapped within a Hook SQL request
   */
  SqlRequest createSqlRequest(Request parentReq,
                              int requestId,
                              TransactionContext txCtx,
                              int dataSourceId,
                              final String sqlText);

  /**
   * Creates a SQL request for the specified sql text within the context of
   * a new request.
   * 
   * @param txCtx transaction context
   * @param dataSourceId id of the data source to submit the sql request to
   * @param sqlText sql text to execute against the given data source
   * 
   * @return sql request wrapped within a Hook SQL request
   */
  SqlRequest createSqlRequest(int requestId,
                              TransactionContext txCtx,
                              int dataSourceId,
                              final String sqlText);


  /**
   * Creates a Procedure request for the specified proc within the context of
   * the parent request.
   * 
   * @param parentReq parent request initiating this call
   * @param txCtx transaction context
   * @param dataSourceId id of the data source to submit the procedure request to
   * @param path path of the procedure to execute against the given data source
   * 
   * @return procedure request
   */
  ProcedureRequest createProcedureRequest(Request parentReq,
                                          int requestId, 
                                          TransactionContext txCtx,
                                          int dataSourceId,
                                          final Path path);

  /**
   * Creates a Procedure request for the specified proc within the context of
   * a new request.
   * 
   * @param txCtx transaction context
   * @param dataSourceId id of the data source to submit the procedure request to
   * @param path path of the procedure to execute against the given data source
   * 
   * @return procedure request
   */
  ProcedureRequest createProcedureRequest(int requestId,
                                          TransactionContext txCtx,
                                          int dataSourceId,
                                          final Path path);

}
