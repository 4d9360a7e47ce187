package com.telrator.common.api;

import com.telrator.common.CompositeRuntimeException;

/**
 * An error of the admin API. The category (IllegalArgument, IllegalState, NotAllowed, NotFound,
 * ...) says what kind of fault it is; the code and its arguments give the message from
 * ApiResources.
 */
public class ApiException extends CompositeRuntimeException {

  private static final long serialVersionUID = 1L;

  private final String category;
  private boolean quiet;

  public ApiException(String category, int code, Object... args) {
    this(null, category, code, args);
  }

  public ApiException(Throwable cause, String category, int code, Object... args) {
    super(ApiResources.getBundleParams(), ApiResources.DOMAIN, cause, code, args);
    this.category = category;
  }

  public String getCategory() {
    return category;
  }

  /** Marks the exception as an expected answer rather than a fault, and returns it. */
  public ApiException quietly() {
    quiet = true;
    return this;
  }

  /** Whether the exception was marked as an expected answer rather than a fault. */
  public boolean isQuiet() {
    return quiet;
  }
}
