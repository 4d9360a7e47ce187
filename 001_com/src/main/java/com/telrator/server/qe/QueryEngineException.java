package com.telrator.server.qe;

import com.telrator.common.CompositeRuntimeException;

/**
 * Errors of the query engine and of the requests it runs; they belong to module "qe".
 */
public class QueryEngineException extends CompositeRuntimeException {

  public static final String MODULE_NAME = "qe";

  public QueryEngineException(int code, Object... args) {
    super(MODULE_NAME, code, args);
  }

  public QueryEngineException(Throwable cause, int code, Object... args) {
    super(MODULE_NAME, cause, code, args);
  }
}
