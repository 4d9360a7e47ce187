package com.telrator.server.request;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.internal.HookManagerArrayValue;
import com.telrator.server.qe.QueryStats;

/**
 * Provides a wrapper for the actual sql request using a hook procedure. 
 */
public class HookSqlRequest extends HookRequest implements SqlRequest {
  /**
   * cursor caches the hook's table cursor after the first successful read. isSelectOrResultCalled
   * records that the hook outputs have already been consumed.
   */
  private SqlRequest sqlRequest;
  private ProcedureRequest hook;
  private String sqlText;
  private TableCursor cursor;
  private boolean isSelectOrResultCalled;
  private int dataSourceId;

  /**
   * The constructor will always pass the hookproc if available otherwise the passed in 
   * sql to the underlying Request.
   * 
   * @param sqlRequest actual sql statement
   * @param hook hook procedure if actually defined, otherwise null
   */
  public HookSqlRequest(SqlRequest sqlRequest, ProcedureRequest hook, int dataSourceId, String sqlText) {
    // pass the hook so that all the proxied call will be passed down to the right object 
    super((hook != null) ? hook : sqlRequest);
    this.sqlRequest = sqlRequest;
    this.hook = hook;
    this.dataSourceId = dataSourceId;
    this.sqlText = sqlText;
  }

  @Override
  public void execute() {
    
    // throttle everything
    int originalStatus = getStatus();
    // Status is set to 3 only while throttle runs. Unlike procedure hooks, the ids used come from
    // the hook request when there is one.
    setStatus(3);
    long eventId = -1;
    if (hook != null) {
      eventId = RequestManager.Provider.getInstance().throttle(eventId, 
          hook.getRequestId(), hook.getTransactionContext().getId(), hook.getSession().getId());
    } else {
      eventId = RequestManager.Provider.getInstance().throttle(eventId, 
          sqlRequest.getRequestId(), sqlRequest.getTransactionContext().getId(),
          sqlRequest.getSession().getId());
    }
    setStatus(originalStatus);
    
    try {
      if (hook != null) {
        Value[] newInputs = new Value[3];
        newInputs[0] = DataTypeFactory.DATA_TYPE_INT32.createValue();
        newInputs[0].setInteger(HookManager.HOOK_TYPE_SQL, true);

        newInputs[1] = DataTypeFactory.DATA_TYPE_STRING.createValue();
        newInputs[1].setString(sqlText);

        // SQL hooks get no original input values, so the third input wraps null.
        newInputs[2] = new HookManagerArrayValue(null);
        hook.invoke(newInputs);
        
      } else {
        // The event id reaches the real request only when no hook runs.
        sqlRequest.setEventId(eventId);
        sqlRequest.execute();
      }
    } catch (Throwable t) {
      CompositeRuntimeException.rethrow(t);
    }
  }
  
  @Override
  public int getDatasourceId() { return dataSourceId; }

  @Override
  public TableCursor getResultCursor() {
    if (hook == null) return sqlRequest.getResultCursor();

    // This is marked before reading, so a later isSelect does not fetch again.
    isSelectOrResultCalled = true;
    if (cursor != null) return cursor;
    
    // Our assumption is that calls to getStatus and getOutputValues from the hook 
    // are one time calls and they block, therefore if the hook's execute returns 
    //both calls should return the right value. 
    Value[] outputVals = hook.getOutputValues();
    // A hook must return exactly one output value, or the call throws.
    if (outputVals.length != 1) {
      throw new CompositeRuntimeException(-1, 
        new Object[]{"Wrong number of hook outputs, expecting 1 but got " + outputVals.length}); 
    }
    
    final Value tableCursorValue = outputVals[0];
    // base type 266 is a null value, 4097 a table cursor
    if (tableCursorValue.getBaseType() == 266) {
      // A null-valued output returns null and is not cached.
      return null; 
    }
    else if (tableCursorValue.getBaseType() == 4097) {
      cursor = tableCursorValue.getTableCursor();
    } 
    else {
      throw new CompositeRuntimeException(-1,
          new Object[]{"Invalid hook result type, expecting 9 but got " + tableCursorValue.getBaseType()}); 
    }
    return cursor;
  }

  @Override
  public int getNumRowsAffected() {
    if (hook == null) return sqlRequest.getNumRowsAffected();
    return hook.getNumRowsAffected();
  }

  @Override
  public QueryStats getQueryStats() {
    if (hook == null) return sqlRequest.getQueryStats();
    return new QueryStats(hook);
  }

  @Override
  public boolean usedQueryCache() {
    if (hook == null) return sqlRequest.usedQueryCache();
    // With a hook there is no query-cache information, so this throws instead of guessing.
    throw new IllegalStateException("Cannot call usedQueryCache() when hooks are enabled.");
  }
  
  @Override
  public boolean isDdl() {
    if (hook == null) return sqlRequest.isDdl();
    return false;
  }

  @Override
  public boolean isSelect() {
    if (hook == null) return sqlRequest.isSelect();
    
    // Prefetch result cursor if the call is not called before because it may have side effect
    if (!isSelectOrResultCalled) cursor = getResultCursor();
    // From here on isSelect answers from the cached cursor. It is true only when the hook returned
    // a table cursor.
    isSelectOrResultCalled = true;
    return cursor != null;
  }

  @Override
  public String getSourceCode() { return sqlText; }

  @Override
  public void setNullUnauthorizedColumns(boolean value) {
      if (sqlRequest != null) sqlRequest.setNullUnauthorizedColumns(value);
  }
  
  @Override
  public String getRequestType() {
    if (hook != null) {
      return "Hook";
    }
    
    return sqlRequest.getRequestType();
  }

  @Override
  public DeadRequest generateDeadRequest() {
    return new DeadSqlRequest(this);
  }

  @Override
  public int getMaxRows() {
    // This reports 0 without a real SQL request. setMaxRows is then ignored.
    return (sqlRequest != null) ? sqlRequest.getMaxRows() : 0; 
  }

  @Override
  public void setMaxRows(int maxRows) {
    if (sqlRequest != null) sqlRequest.setMaxRows(maxRows);
  }
}
