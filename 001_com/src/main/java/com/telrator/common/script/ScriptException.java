/*
 * Carries script module errors as composite runtime exceptions, always with the script resource
 * bundle parameters. The module defaults to the script module unless the four-argument constructor
 * names another. The arguments are also kept here for getArgs.
 */
package com.telrator.common.script;

import com.telrator.common.CompositeRuntimeException;

/**
 * Error of the "script" module; the last argument of most codes is the script trace.
 */
public class ScriptException extends CompositeRuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Stays null for the cause-only constructor, which also passes code -1; the other constructors
   * store the same array they hand to the superclass.
   */
  private Object[] args;

  public ScriptException(Throwable cause) {
    super(ScriptResources.getBundleParams(), ScriptResources.MODULE, cause, -1);
  }

  public ScriptException(int code, Object... args) {
    super(ScriptResources.getBundleParams(), ScriptResources.MODULE, null, code, args);
    this.args = args;
  }

  public ScriptException(String module, Throwable cause, int code, Object... args) {
    super(ScriptResources.getBundleParams(), module, cause, code, args);
    this.args = args;
  }

  public ScriptException(Throwable cause, int code, Object... args) {
    super(ScriptResources.getBundleParams(), ScriptResources.MODULE, cause, code, args);
    this.args = args;
  }

  @Override
  public Object[] getArgs() {
    return args;
  }

  public void setArgs(Object[] args) {
    this.args = args;
  }
}
