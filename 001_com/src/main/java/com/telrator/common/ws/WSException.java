package com.telrator.common.ws;

import com.telrator.common.CompositeException;

/**
 * A checked failure of a published web service, tagged with the "ws" group.
 */
public class WSException extends CompositeException {

  public WSException(int code, Object... args) {
    super("ws", code, args);
  }
}
