/*
 * Carries an HTTP status code, as the dispatch code passes it, and a fault flag alongside the
 * usual message and cause. The four constructors differ only in which of message and cause they
 * pass to the superclass.
 */
package com.telrator.server.soa.runtime.implementation.cis.dispatch;

import com.telrator.server.soa.runtime.transport.SOAMessagingException;

public class DispatchException extends SOAMessagingException {

  private int code;
  private boolean fault;

  public DispatchException(int code, Throwable cause, boolean fault) {
    super(cause);
    this.code = code;
    this.fault = fault;
  }

  public DispatchException(int code, boolean fault) {
    this.code = code;
    this.fault = fault;
  }

  public DispatchException(int code, String message, boolean fault) {
    super(message);
    this.code = code;
    this.fault = fault;
  }

  public DispatchException(int code, String message, Throwable cause, boolean fault) {
    super(message, cause);
    this.code = code;
    this.fault = fault;
  }

  public int getCode() {
    return code;
  }

  public boolean isFault() {
    return fault;
  }

}
