/*
 * Carries a function error code and its message parameters under one module name, optionally with
 * the causing throwable.
 */
package com.telrator.cdms.function;

import com.telrator.common.CompositeException;

/**
 * Errors raised while resolving or computing a function. Errors belong to module "function".
 */
public class FunctionException extends CompositeException {

  /**
   * Every constructor passes this name to CompositeException.
   */
  public static final String MODULE_NAME = "function";

  public FunctionException(int errCode) {
    super(MODULE_NAME, errCode, new Object[] {});
  }

  public FunctionException(int errCode, Object[] params) {
    super(MODULE_NAME, errCode, params);
  }

  public FunctionException(int errCode, Object[] params, Throwable cause) {
    super(MODULE_NAME, errCode, params, cause);
  }

  public FunctionException(Throwable cause) {
    // A bare cause has no function code, so it is given -1 and no parameters.
    super(MODULE_NAME, -1, null, cause);
  }
}
