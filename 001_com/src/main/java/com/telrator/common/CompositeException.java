/*
 * Holds a domain, a message code, its arguments and an optional bundle factory. getMessage returns
 * plain text for code -1 and otherwise hands the exception to MsgFormatter. The
 * ResourceBundleParams constructors take the domain from the params and also keep them as the
 * bundle factory.
 */
package com.telrator.common;

/**
 * Checked exception carrying a domain (module), a message code and its arguments. Code -1 means
 * the exception holds its final text.
 */
public class CompositeException extends Exception {

  private static final long serialVersionUID = 1L;

  private String domain;
  /**
   * Defaults to -1, so the cause-only and message constructors give the plain-text form.
   */
  private int errorCode = -1;
  private Object[] args;
  private ResourceBundleFactory bundleFactory;

  public CompositeException(Throwable cause) {
    super(cause);
  }

  public CompositeException(String message, Throwable cause) {
    super(message, cause);
  }

  public CompositeException(String domain, int errorCode, Object[] args) {
    this(domain, errorCode, args, null);
  }

  public CompositeException(String domain, int errorCode, Object[] args, Throwable cause) {
    super(cause);
    this.domain = domain;
    this.errorCode = errorCode;
    this.args = args;
  }

  public CompositeException(ResourceBundleParams params, int errorCode, Object[] args) {
    this(params, errorCode, args, null);
  }

  public CompositeException(ResourceBundleParams params, int errorCode, Object[] args, Throwable cause) {
    this(params == null ? null : params.getDomain(), errorCode, args, cause);
    this.bundleFactory = params;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public Object[] getArgs() {
    return args;
  }

  public ResourceBundleFactory getBundleFactory() {
    // Without an explicit factory, the one MsgFormatter gives for the domain is used.
    return bundleFactory != null ? bundleFactory : MsgFormatter.getFactory(domain);
  }

  public void setBundleFactory(ResourceBundleFactory bundleFactory) {
    this.bundleFactory = bundleFactory;
  }

  @Override
  public String getMessage() {
    if (errorCode == -1) {
      String msg = super.getMessage();
      // super(cause) makes the message the cause's text, so the first argument is used only when
      // there is neither a message nor a cause.
      if (msg == null && args != null && args.length > 0) {
        msg = String.valueOf(args[0]);
      }
      return msg;
    }
    return MsgFormatter.format(this);
  }
}
