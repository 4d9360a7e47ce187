package com.telrator.common.memory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Accounts for the heap memory that the server's operations reserve through MemoryResourceInfo.
 * The managed memory is the heap the JVM may grow to.
 */
public class MemoryManager {

  private static final AtomicLong usedMemory = new AtomicLong();

  /** Managed memory not reserved by any operation. */
  public static long getAvailableMemory() {
    return Math.max(0, Runtime.getRuntime().maxMemory() - usedMemory.get());
  }

  /** Managed memory reserved by all operations. */
  public static long getUsedMemory() {
    return usedMemory.get();
  }

  /** Heap in use by the JVM. */
  public static long getJavaUsedMemory() {
    Runtime rt = Runtime.getRuntime();
    return rt.totalMemory() - rt.freeMemory();
  }

  /** Heap in use after a garbage collection. */
  public static long getJavaUsedMemoryAggressively() {
    System.gc();
    return getJavaUsedMemory();
  }

  /**
   * Reserves bytes of the managed memory; without force only while enough is left.
   */
  static boolean reserve(long bytes, boolean force) {
    while (true) {
      long used = usedMemory.get();
      if (!force && used + bytes > Runtime.getRuntime().maxMemory()) {
        return false;
      }
      if (usedMemory.compareAndSet(used, used + bytes)) {
        return true;
      }
    }
  }

  static void release(long bytes) {
    usedMemory.addAndGet(-bytes);
  }
}
