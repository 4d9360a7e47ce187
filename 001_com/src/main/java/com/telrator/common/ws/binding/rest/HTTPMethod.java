package com.telrator.common.ws.binding.rest;

/**
 * The HTTP methods a REST operation is bound to.
 */
public enum HTTPMethod {
  GET, HEAD, POST, PUT, DELETE
}
