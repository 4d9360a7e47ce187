package com.telrator.common.primitives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for primitive arrays.
 */
public class ArrayPrimitives {

  /** The arrays one after the other; null arrays count as empty. */
  public static int[] merge(int[]... arrays) {
    int n = 0;
    for (int[] a : arrays) {
      n += a == null ? 0 : a.length;
    }
    int[] result = new int[n];
    int i = 0;
    for (int[] a : arrays) {
      if (a != null) {
        System.arraycopy(a, 0, result, i, a.length);
        i += a.length;
      }
    }
    return result;
  }

  /** The arrays one after the other; null arrays count as empty. */
  public static short[] merge(short[]... arrays) {
    int n = 0;
    for (short[] a : arrays) {
      n += a == null ? 0 : a.length;
    }
    short[] result = new short[n];
    int i = 0;
    for (short[] a : arrays) {
      if (a != null) {
        System.arraycopy(a, 0, result, i, a.length);
        i += a.length;
      }
    }
    return result;
  }

  /** The values of the sets one set after the other, in each set's iteration order. */
  @SafeVarargs
  public static int[] merge(Set<Integer>... sets) {
    int n = 0;
    for (Set<Integer> s : sets) {
      n += s == null ? 0 : s.size();
    }
    int[] result = new int[n];
    int i = 0;
    for (Set<Integer> s : sets) {
      if (s != null) {
        for (Integer v : s) {
          result[i++] = v.intValue();
        }
      }
    }
    return result;
  }

  public static int[] toIntArray(Set<Integer> set) {
    return merge(set);
  }

  public static List<Integer> asList(int[] a) {
    List<Integer> list = new ArrayList<Integer>();
    if (a != null) {
      for (int v : a) {
        list.add(v);
      }
    }
    return list;
  }

  public static List<Short> asList(short[] a) {
    List<Short> list = new ArrayList<Short>();
    if (a != null) {
      for (short v : a) {
        list.add(v);
      }
    }
    return list;
  }

  public static Set<String> asSet(String[] a) {
    return a == null ? new HashSet<String>() : new HashSet<String>(Arrays.asList(a));
  }
}
