/*
 * Checks how the partition builder splits a cache-load query into one query per key range. Each
 * query wraps the source as CachedResource and filters the key column by the given boundaries.
 */
package com.telrator.server.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.telrator.server.cache.CacheSql.CacheDataSql.SourceSql.PartitionBuilder;
import com.telrator.server.repository.Column;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

public class CachePartitionTest {

  /**
   * A proxy Column that answers getName and returns null for every other call.
   */
  private static Column column(String name) {
    return (Column) Proxy.newProxyInstance(Column.class.getClassLoader(), new Class<?>[] {Column.class},
        (p, m, args) -> m.getName().equals("getName") ? name : null);
  }

  @Test
  public void parallelCacheLoadSplitsTheKeyRange() {
    String core = "SELECT * FROM (SELECT * FROM t) AS CachedResource WHERE ";
    // Boundaries 10 and 20 with three partitions give below 10, from 10 to below 20, and from 20
    // up; string bounds are quoted.
    assertArrayEquals(new String[] {core + "id < 10", core + "id >= 10 AND id < 20", core + "id >= 20"},
        PartitionBuilder.buildPartitions("SELECT * FROM t", column("id"), new Object[] {10, 20}, 3));
    assertArrayEquals(new String[] {core + "code < 'm'", core + "code >= 'm'"},
        PartitionBuilder.buildPartitions("SELECT * FROM t", column("code"), new Object[] {"m"}, 2));
  }
}
