/*
 * Runtime exception for the DDL layer. Every constructor passes the module name "ddl" to
 * CompositeRuntimeException, together with an optional cause, an optional numeric message code,
 * and that code's arguments packed into an Object array.
 */
package com.telrator.server.ddl;

import com.telrator.common.CompositeRuntimeException;

public class DDLEngineException extends CompositeRuntimeException {

  public static final String DDL_MODULE_NAME = "ddl";

  public DDLEngineException(Throwable cause, int code, Object[] args) {
    super (DDL_MODULE_NAME, cause, code, args);
  }

  /**
   * A code with no arguments passes an empty array, not null.
   */
  public DDLEngineException(int code) {
    super(DDL_MODULE_NAME, code, new Object[] {});
  }

  public DDLEngineException(int code, String arg1) {
    super(DDL_MODULE_NAME, code, new Object[] {arg1});
  }

  public DDLEngineException(int code, String arg1, String arg2) {
    super(DDL_MODULE_NAME, code, new Object[] {arg1, arg2});
  }

  public DDLEngineException(int code, String arg1, String arg2, String arg3) {
    super(DDL_MODULE_NAME, code, new Object[] {arg1, arg2, arg3});
  }

  /**
   * This is the only form without a code, so the cause alone describes the failure. DDLEngine uses
   * it to wrap IafException and DataSourceException.
   */
  public DDLEngineException(Throwable cause) {
    super(DDL_MODULE_NAME, cause);
  }

  public DDLEngineException(Throwable cause, int code) {
    super(DDL_MODULE_NAME, cause, code, new Object[] {});
  }

  public DDLEngineException(Throwable cause, int code, Object arg1) {
    super(DDL_MODULE_NAME, cause, code, new Object[] {arg1});
  }

  public DDLEngineException(Throwable cause, int code, Object arg1, Object arg2) {
    super(DDL_MODULE_NAME, cause, code, new Object[] {arg1, arg2});
  }

  public DDLEngineException(Throwable cause, int code, Object arg1, Object arg2, Object arg3) {
    super(DDL_MODULE_NAME, cause, code, new Object[] {arg1, arg2, arg3});
  }

}
