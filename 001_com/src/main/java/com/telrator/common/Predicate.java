package com.telrator.common;

/**
 * A test of a value.
 */
public interface Predicate<T> {
  boolean isTrue(T t);
}
