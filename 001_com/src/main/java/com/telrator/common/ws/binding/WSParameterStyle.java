package com.telrator.common.ws.binding;

/**
 * Whether a message's parameters sit in a wrapper element or stand bare.
 */
public enum WSParameterStyle {
  WRAPPED, BARE
}
