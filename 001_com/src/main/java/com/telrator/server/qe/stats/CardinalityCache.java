package com.telrator.server.qe.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The gathered statistics in memory, by CardinalityCacheKey: a table's row count (a Long) and a
 * column's AttributeData. The StatisticsManager fills it from the statistics files.
 */
public class CardinalityCache {
  private static final CardinalityCache instance = new CardinalityCache();

  private final Map<CardinalityCacheKey, Object> entries = new ConcurrentHashMap<CardinalityCacheKey, Object>();

  private CardinalityCache() {
  }

  /** The cache; the argument (a context) is not needed, as there is one cache per server. */
  public static CardinalityCache getInstance(Object context) {
    return instance;
  }

  public Object get(CardinalityCacheKey key) {
    return entries.get(key);
  }

  public void put(CardinalityCacheKey key, Object value) {
    entries.put(key, value);
  }

  public void remove(CardinalityCacheKey key) {
    entries.remove(key);
  }
}
