/*
 * Wraps a WeakHashMap in a synchronized map, so keys are held weakly and each single call runs
 * under one lock. AbstractMap builds its remaining methods on entrySet.
 */
package com.telrator.common;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A thread-safe map whose entries go once their keys are no longer referenced elsewhere.
 */
public class ConcurrentReferenceHashMap<K, V> extends AbstractMap<K, V> {

  private final Map<K, V> map;

  public ConcurrentReferenceHashMap(int initialCapacity) {
    map = Collections.synchronizedMap(new WeakHashMap<K, V>(initialCapacity));
  }

  @Override
  public V get(Object key) {
    return map.get(key);
  }

  @Override
  public V put(K key, V value) {
    return map.put(key, value);
  }

  @Override
  public V remove(Object key) {
    return map.remove(key);
  }

  @Override
  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  @Override
  public int size() {
    return map.size();
  }

  @Override
  public void clear() {
    map.clear();
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    // Iterating a synchronized map needs its lock. The copy is a snapshot whose changes don't
    // reach the map, and it holds its keys strongly while it lives.
    synchronized (map) {
      return new HashSet<Map.Entry<K, V>>(map.entrySet());
    }
  }
}
