package com.telrator.common.ws.binding;

/**
 * The direction of a bound parameter.
 */
public enum WSParameterDirection {
  INPUT, OUTPUT
}
