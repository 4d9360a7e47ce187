package com.telrator.common.ws.binding.rest;

/**
 * Where in an HTTP request a REST parameter is carried.
 */
public enum RestfulBindingLocation {
  ENTITY, QUERY
}
