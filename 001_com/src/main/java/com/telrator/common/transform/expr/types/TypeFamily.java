package com.telrator.common.transform.expr.types;

/**
 * The family a named type belongs to: CIS for the server's own types, which live in the
 * repository.
 */
public enum TypeFamily {
  CIS
}
