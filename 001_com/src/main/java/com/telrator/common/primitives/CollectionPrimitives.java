package com.telrator.common.primitives;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers for collections and maps of collections.
 */
public class CollectionPrimitives {

  /** The items in their order with repeats left out. */
  public static <T> List<T> deduplicateListItems(List<T> list) {
    return new ArrayList<T>(new LinkedHashSet<T>(list));
  }

  /**
   * The collection the map holds for the key, made of the given class and put in first if there
   * is none.
   */
  @SuppressWarnings("unchecked")
  public static <K, C> C initAndGetValue(K key, Map<K, C> map, Class<?> collectionClass) {
    C value = map.get(key);
    if (value == null) {
      try {
        value = (C) collectionClass.getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        throw new IllegalArgumentException("Cannot instantiate " + collectionClass, e);
      }
      map.put(key, value);
    }
    return value;
  }

  /** Adds the element to the collection the map holds for the key (see initAndGetValue). */
  public static <K, E, C extends Collection<E>> void addNestedElement(K key, Map<K, C> map, Class<?> collectionClass, E element) {
    CollectionPrimitives.<K, C>initAndGetValue(key, map, collectionClass).add(element);
  }

  /** Adds the sets of the second map into the first, key by key. */
  public static <K, V> void merge(Map<K, Set<V>> target, Map<K, Set<V>> source) {
    if (source == null) {
      return;
    }
    for (Map.Entry<K, Set<V>> e : source.entrySet()) {
      Set<V> set = target.get(e.getKey());
      if (set == null) {
        set = new HashSet<V>();
        target.put(e.getKey(), set);
      }
      set.addAll(e.getValue());
    }
  }

  /** The reverse relation: each value mapped to the keys whose sets hold it. */
  public static <K, V> Map<V, Set<K>> invert(Map<K, Set<V>> map) {
    Map<V, Set<K>> result = new HashMap<V, Set<K>>();
    for (Map.Entry<K, Set<V>> e : map.entrySet()) {
      for (V v : e.getValue()) {
        Set<K> keys = result.get(v);
        if (keys == null) {
          keys = new HashSet<K>();
          result.put(v, keys);
        }
        keys.add(e.getKey());
      }
    }
    return result;
  }
}
