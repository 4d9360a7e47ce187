package com.telrator.common.task;

/**
 * Kinds of background tasks.
 */
public enum TaskCategory {
  DISCOVERY, INDEXING, RELATIONSHIP, INTROSPECT
}
