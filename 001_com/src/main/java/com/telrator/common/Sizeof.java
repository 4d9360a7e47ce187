package com.telrator.common;

import java.util.IdentityHashMap;

/**
 * An object that can tell the bytes it takes in memory. Objects already in isVisited are not
 * counted again.
 */
public interface Sizeof {
  int sizeof(IdentityHashMap isVisited);
}
