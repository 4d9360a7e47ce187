/*
 * Shared zero-length constants; the arrays have no elements, so they cannot be changed.
 */
package com.telrator.common;

import java.util.Collections;
import java.util.Iterator;

/**
 * Shared empty values.
 */
public class Empty {
  public static final Iterator ITERATOR = Collections.emptyIterator();
  public static final int[] INT_ARRAY = new int[0];
  public static final byte[] BYTE_ARRAY = new byte[0];
}
