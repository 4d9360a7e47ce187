package com.telrator.common.ws.binding.soap;

/**
 * Where in a SOAP message a parameter is carried.
 */
public enum SOAPBindingLocation {
  BODY, HEADER, FAULT, HEADERFAULT
}
