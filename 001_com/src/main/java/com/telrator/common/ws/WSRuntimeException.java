package com.telrator.common.ws;

import com.telrator.common.CompositeRuntimeException;

/**
 * An unchecked failure of a published web service, tagged with the "ws" group.
 */
public class WSRuntimeException extends CompositeRuntimeException {

  public WSRuntimeException(Throwable cause) {
    super("ws", cause);
  }

  public WSRuntimeException(int code, Object... args) {
    super("ws", code, args);
  }

  public WSRuntimeException(Throwable cause, int code, Object... args) {
    super("ws", cause, code, args);
  }
}
