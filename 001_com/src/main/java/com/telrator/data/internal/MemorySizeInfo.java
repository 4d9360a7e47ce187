package com.telrator.data.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sizes in bytes of the JVM's building blocks, used to estimate the memory that data takes.
 * The defaults fit a 64-bit JVM with compressed references; MemorySizeTestHandler sets the
 * figures of the running JVM at startup.
 */
public class MemorySizeInfo
{
  private static final Map<String, Integer> sizes = new ConcurrentHashMap<String, Integer>();

  static
  {
    setSizes(12, 4);
  }

  /** Sets the object header size and the reference size; the rest follows from them. */
  static void setSizes(int objectSize, int referenceSize)
  {
    sizes.put("Size.ObjectSize", objectSize);
    sizes.put("Size.ObjectReferenceSize", referenceSize);
    sizes.put("Size.int", 4);
    sizes.put("Size.long", 8);
    sizes.put("Size.boolean", 1);
    sizes.put("Size.char", 2);
    sizes.put("Size.IntegerValue", align8(objectSize + 2 * referenceSize + 8));
  }

  public static int getMemorySize(String key)
  {
    Integer size = sizes.get(key);
    if (size == null)
      throw new IllegalArgumentException(DataResources.getBundle().getMessage(1900003, new Object[] {key}));
    return size;
  }

  /** A String with its char array; 0 for null. */
  public static int getMemorySizeOfString(String s)
  {
    if (s == null)
      return 0;
    int objectSize = getMemorySize("Size.ObjectSize");
    return align8(objectSize + getMemorySize("Size.ObjectReferenceSize") + 2 * getMemorySize("Size.int"))
      + align8(objectSize + getMemorySize("Size.int") + 2 * s.length());
  }

  /** Rounds up to a multiple of 8. */
  public static int align8(int size)
  {
    return (size + 7) & ~7;
  }
}
