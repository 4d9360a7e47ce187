package com.telrator.cdms.function.crypto;

/**
 * The cryptographic function classes. The crypto category has no built-in functions yet, so the
 * list is empty; custom functions may still be filed under it.
 */
public interface CryptoFunctions {
  @SuppressWarnings("rawtypes")
  Class[] functions = {};
}
