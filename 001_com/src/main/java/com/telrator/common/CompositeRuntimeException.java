/*
 * Unchecked counterpart of CompositeException. Every constructor funnels into the five-argument
 * one, which fixes module, code, arguments and bundle factory for good. getMessage formats coded
 * errors through MsgFormatter. Code -1 joins the arguments with spaces or falls back to the
 * cause's text. rethrow turns any throwable into an unchecked throw.
 */
package com.telrator.common;

/**
 * Unchecked exception carrying a module, a message code and its arguments. Code -1 means the
 * arguments (or the cause) hold the final text.
 */
public class CompositeRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final String module;
  private final int code;
  private final Object[] args;
  /**
   * Transient: after deserialization it is null, and getBundleFactory falls back to the module's
   * factory.
   */
  private final transient ResourceBundleFactory bundleFactory;

  public CompositeRuntimeException(Throwable cause) {
    // The varargs become an empty array, so getMessage falls through to the cause's text.
    this(null, null, cause, -1);
  }

  public CompositeRuntimeException(String module, Throwable cause) {
    this(null, module, cause, -1);
  }

  /** A coded error caused by another; a coded cause gives its module. */
  public CompositeRuntimeException(Throwable cause, int code, Object... args) {
    // Example: wrapping a CompositeException of domain "db" gives module "db"; a cause of any
    // other type gives null.
    this(null, moduleOf(cause), cause, code, args);
  }

  private static String moduleOf(Throwable cause) {
    if (cause instanceof CompositeException) {
      return ((CompositeException) cause).getDomain();
    }
    return cause instanceof CompositeRuntimeException ? ((CompositeRuntimeException) cause).getModule() : null;
  }

  public CompositeRuntimeException(int code, Object... args) {
    this(null, null, null, code, args);
  }

  public CompositeRuntimeException(String module, int code, Object... args) {
    this(null, module, null, code, args);
  }

  public CompositeRuntimeException(String module, Throwable cause, int code, Object... args) {
    this(null, module, cause, code, args);
  }

  public CompositeRuntimeException(ResourceBundleFactory bundleFactory, String module, Throwable cause, int code, Object... args) {
    super(cause);
    this.bundleFactory = bundleFactory;
    this.module = module;
    this.code = code;
    this.args = args;
  }

  public String getModule() {
    return module;
  }

  public int getCode() {
    return code;
  }

  public Object[] getArgs() {
    return args;
  }

  public boolean isWarning() {
    return false;
  }

  public ResourceBundleFactory getBundleFactory() {
    return bundleFactory != null ? bundleFactory : MsgFormatter.getFactory(module);
  }

  @Override
  public String getMessage() {
    if (code != -1) {
      return MsgFormatter.format(this);
    }
    // Example: args {"file", "missing"} give "file missing"; StringBuilder.append prints a null
    // argument as "null".
    if (args != null && args.length > 0) {
      StringBuilder sb = new StringBuilder();
      for (Object arg : args) {
        if (sb.length() > 0) {
          sb.append(' ');
        }
        sb.append(arg);
      }
      return sb.toString();
    }
    return super.getMessage();
  }

  /**
   * Always throws: unchecked throwables as they are, checked ones wrapped. The return type lets
   * callers write "throw rethrow(e)".
   */
  public static CompositeRuntimeException rethrow(Throwable cause) {
    if (cause instanceof RuntimeException) {
      throw (RuntimeException) cause;
    }
    if (cause instanceof Error) {
      throw (Error) cause;
    }
    throw new CompositeRuntimeException(cause);
  }
}
