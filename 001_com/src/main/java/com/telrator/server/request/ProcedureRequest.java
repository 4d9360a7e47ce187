package com.telrator.server.request;

import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.repository.Procedure;

import java.util.List;

/**
 * Defines the interface for a procedure being executed on a CIS server as a request. 
 */
public interface ProcedureRequest extends Request {

  /**
   * Gets the path of the procedure.
   * @return path
   */
  public Path getProcedurePath();

  /**
   * Gets the metadata representing the procedure.
   * @return procedure
   */
  Procedure getProcedure();

  /**
   * Gets the datasource Id of the procedure.
   * @return datasource id
   */
  public int getProcedureDatasourceId();
  
  /**
   * Invokes the procedure with the input values.
   * @param inputs input values
   */
  void invoke(Value[] inputs);

  /**
   * Performs a test run using the specified input values.
   * @param inputs input values
   */
  void invokeTest(Value[] inputs);
  
  /**
   * Converts the input values from a string array to a tuple of engine data values used as 
   * input parameters (inputs).
   * 
   * @param inputs array of string values
   * @return a tuple of engine data values to be used as input parameters of a procedure.
   */
  Value[] convertStringParamsToValues(String[] inputs);

  /**
   * Converts the input values from a single string delimited by comma(,)
   * to a tuple of engine data values used as input parameters (inputs).
   *
   * @param csvParams the array of string value as a string with commas as delimiter.
   * @return a tuple of engine data values to be used as input parameters of a procedure.
   */
  Value[] convertStringToParamValues(String csvParams);
  
  /**
   * Gets the output values of a procedure after execute or invoke is called.
   * @return output values of a stored proc
   */
  Value[] getOutputValues();

  /**
   * Returns a list of requests that were run internally to run this request.
   */
  List<RequestInfo> getChildRequests();

  /**
   * 
   * @return the actual routine call, suitable for executing
   */
  public String getProcedureCallString();
  
  /**
   * Callers must be ready for a refusal, because HookProcedureRequest throws an Error here.
   */
  void releaseMemory();
}
