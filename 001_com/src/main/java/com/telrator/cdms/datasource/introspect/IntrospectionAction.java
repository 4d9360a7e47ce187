/*
 * Kinds of change an introspection pass can record for one resource.
 */
package com.telrator.cdms.datasource.introspect;

import java.io.Serializable;

public enum IntrospectionAction
implements Serializable {
  ADD,
  REMOVE,
  UPDATE,
  SKIP;

  private static final long serialVersionUID = 1L;
}
