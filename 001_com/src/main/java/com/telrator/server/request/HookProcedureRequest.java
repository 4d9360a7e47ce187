package com.telrator.server.request;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.repository.Path;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.Value;
import com.telrator.data.internal.HookManagerArrayValue;
import com.telrator.server.qe.QueryStats;
import com.telrator.server.repository.Procedure;

import java.util.List;

/**
 * Implements a wrapper for the actual request using a hook procedure.
 */
public class HookProcedureRequest extends HookRequest implements ProcedureRequest {
  /**
   * proc is always the real request and is dereferenced without null checks in invoke, cancel and
   * close, so it must be non-null. hook is null when no hook procedure applies.
   */
  private ProcedureRequest proc;
  private ProcedureRequest hook;
  /**
   * Procedures under this path prefix skip throttling.
   */
  private static final Path ADMIN_PATH = new Path("/services/webservices/system");
  
  /**
   * It will always call underlying Request constructor passing the hookproc if available otherwise
   * the underlying Request.
   * 
   * @param procRequest underlying Request
   * @param hookRequest hook procedure 
   */
  public HookProcedureRequest(ProcedureRequest procRequest, ProcedureRequest hookRequest) {
    // The base class delegates to the hook when there is one, so status, session and close go to
    // the hook request.
    super((hookRequest != null) ? hookRequest : procRequest);
    this.proc = procRequest;
    this.hook = hookRequest;
  }

  /**
   * Gets the hook procedure if available otherwise returns the underlying procedure.
   */
  public ProcedureRequest getProcedureRequest() { return (ProcedureRequest) getRequest(); }
  /**
   * Gets the underlying procedure request object.
   */
  public ProcedureRequest getUnderlyingProcedureRequest() { return proc; }

  @Override
  public void invoke(Value[] inputs) {
    
    // throttle everything, except admin procs
    int originalStatus = getStatus();
    // Status is set to 3 only while throttle runs and is then put back to its previous value.
    setStatus(3);
    long eventId = -1;
    if (!getProcedurePath().startsWith(ADMIN_PATH)) {
      // Throttling is keyed by the real procedure's request, transaction and session ids, even
      // when a hook will run.
      eventId = RequestManager.Provider.getInstance().throttle(eventId, 
          proc.getRequestId(), proc.getTransactionContext().getId(), proc.getSession().getId());
    }
    setStatus(originalStatus);
    
    try {
      if (hook != null) {
        // hook procs take an extra 2 input parameters. A constant int identifying
        // the type request (a stored proc) and the fully qualified path of the
        // procedure being run, and the original inputs...
        
        hook.invoke(hookInputs(inputs));
        
      } else {
        // The throttle event id is passed on only when the real procedure runs directly. With a
        // hook it is not set on either request.
        proc.setEventId(eventId);
        proc.invoke(inputs);
      }
      
    } catch (Throwable t) {
      // Any throwable, checked or not, leaves through CompositeRuntimeException.rethrow.
      CompositeRuntimeException.rethrow(t);
    }
  }
  
  @Override
  public Path getProcedurePath() { return proc.getProcedurePath(); }

  @Override
  public Procedure getProcedure() { return proc.getProcedure(); }

  @Override
  public int getProcedureDatasourceId() { return proc.getProcedureDatasourceId(); }

  @Override
  public void invokeTest(Value[] inputs) {
    if (hook != null) {
      // the same three-input layout the hook expects in invoke
      hook.invokeTest(hookInputs(inputs));
    } else {
      getProcedureRequest().invokeTest(inputs);
    }

  }

  /**
   * The hook sees three inputs: the int 2, the procedure's path string, and the original inputs
   * wrapped as one array value.
   */
  private Value[] hookInputs(Value[] inputs) {
    Value[] newInputs = new Value[3];
    newInputs[0] = DataTypeFactory.DATA_TYPE_INT32.createValue();
    newInputs[0].setInteger(HookManager.HOOK_TYPE_PROCEDURE, true);

    newInputs[1] = DataTypeFactory.DATA_TYPE_STRING.createValue();
    newInputs[1].setString(proc.getProcedure().getPath().toString());

    newInputs[2] = new HookManagerArrayValue(inputs);
    return newInputs;
  }

  @Override
  public Value[] convertStringParamsToValues(String[] inputs) {
    // The hook's own signature is the fixed three-input layout, so the string inputs must be typed
    // against the real procedure's parameters.
    if (hook != null) {
      // convert the string value of input parameters into actual engine values using the
      // underlying procedure's parameters
      return getUnderlyingProcedureRequest().convertStringParamsToValues(inputs);
    } else {
      return getProcedureRequest().convertStringParamsToValues(inputs);
    }
    
  }
  
  @Override
  public Value[] convertStringToParamValues(String csvParams) {
    return getUnderlyingProcedureRequest().convertStringToParamValues(csvParams);
  }

  @Override
  public Value[] getOutputValues() { return getProcedureRequest().getOutputValues(); }

  @Override
  public int getNumRowsAffected() { return getProcedureRequest().getNumRowsAffected(); }

  @Override
  public void cancel() {
    // The real request is cancelled first and the hook second. close follows the same order.
    proc.cancel();
    if (hook != null) hook.cancel();
  }

  @Override
  public void close(int status) {
    proc.close(status);
    if (hook != null) hook.close(status);
  }

  @Override
  public String getSourceCode() {
    if (proc != null) return proc.getSourceCode();
    return null;
  }

  @Override
  public String getProcedureCallString() {
    if (proc != null) return proc.getProcedureCallString();
    return null;
  }

  @Override
  public QueryStats getQueryStats() {
    return new QueryStats(this);
  }

  @Override
  public List<RequestInfo> getChildRequests() {
    return null;
  }

  @Override
  public String getRequestType() {
    if (hook != null) {
      return "Hook";
    }
    
    return proc.getRequestType();
  }

  @Override
  public void releaseMemory() {
    // This always fails with an Error, not an exception.
    throw new Error("This method is not supported. ");
  }
  
  @Override
  public DeadRequest generateDeadRequest() {
    return new DeadProcedureRequest(this);
  }
}
