package com.telrator.common.pool;

/**
 * Ids of the repository's own pools; data source pools use the data source's (positive) id.
 */
public interface PoolConstants {
  int SYSTEM_POOL_ID = -1;
  int SYSTEM_TABLE_POOL_ID = -2;
}
