package com.telrator.cdms.function;

/**
 * Error codes of function lookup (FunctionException codes).
 */
public interface FunctionCodes {
  /** No function has the name: {0} the name. */
  int FUNCTION_NOT_FOUND = 3910000;

  /** The function can only be pushed to a data source: {0} the name. */
  int FUNCTION_PUSH_ONLY = 3910001;

  /** No function of the name takes the argument types: {0} the name, {1} the types. */
  int FUNCTION_SIGNATURE_NOT_FOUND = 3910002;
}
