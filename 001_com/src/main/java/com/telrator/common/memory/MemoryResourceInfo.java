package com.telrator.common.memory;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The managed memory that one operation (request, cache, scan) holds, within an optional
 * capacity of its own and the MemoryManager's total.
 */
public class MemoryResourceInfo {

  private static final Map<MemoryResourceInfo, Boolean> all =
      Collections.synchronizedMap(new WeakHashMap<MemoryResourceInfo, Boolean>());

  private final long capacity;
  private long usedMemory;
  private long maxUsedMemory;

  /** Limited only by the managed memory left. */
  public MemoryResourceInfo() {
    this(-1);
  }

  public MemoryResourceInfo(long capacity) {
    this.capacity = capacity;
    all.put(this, Boolean.TRUE);
  }

  /**
   * Reserves bytes; without force only if they fit in the capacity and the managed memory.
   * Returns whether they were reserved.
   */
  public synchronized boolean allocateMemory(long bytes, boolean force) {
    if (!force && capacity >= 0 && usedMemory + bytes > capacity) {
      return false;
    }
    if (!MemoryManager.reserve(bytes, force)) {
      return false;
    }
    usedMemory += bytes;
    if (usedMemory > maxUsedMemory) {
      maxUsedMemory = usedMemory;
    }
    return true;
  }

  public boolean allocateMemory(int bytes, boolean force) {
    return allocateMemory((long) bytes, force);
  }

  public synchronized void releaseMemory(long bytes) {
    long n = Math.min(bytes, usedMemory);
    usedMemory -= n;
    MemoryManager.release(n);
  }

  /** The flag tells whether the memory came from a forced allocation; both are released alike. */
  public void releaseMemory(long bytes, boolean forced) {
    releaseMemory(bytes);
  }

  public void releaseMemory(int bytes) {
    releaseMemory((long) bytes);
  }

  public void releaseMemory(int bytes, boolean forced) {
    releaseMemory((long) bytes);
  }

  public synchronized void releaseAllMemory() {
    MemoryManager.release(usedMemory);
    usedMemory = 0;
  }

  public synchronized long getUsedMemory() {
    return usedMemory;
  }

  public synchronized long getMaxUsedMemory() {
    return maxUsedMemory;
  }

  /** Bytes that may still be reserved without force. */
  public synchronized long getAvailableMemory() {
    long left = MemoryManager.getAvailableMemory();
    return capacity < 0 ? left : Math.min(left, capacity - usedMemory);
  }

  @Override
  public synchronized String toString() {
    return "used=" + usedMemory + " max=" + maxUsedMemory + (capacity < 0 ? "" : " capacity=" + capacity);
  }

  /**
   * One line per holder of managed memory (only those holding some when onlyInUse), or null
   * when there are none.
   */
  public static String getAllMemoryResourceRequests(boolean onlyInUse) {
    StringBuilder sb = new StringBuilder();
    MemoryResourceInfo[] infos;
    synchronized (all) {
      infos = all.keySet().toArray(new MemoryResourceInfo[0]);
    }
    for (MemoryResourceInfo info : infos) {
      if (!onlyInUse || info.getUsedMemory() > 0) {
        sb.append(info).append('\n');
      }
    }
    return sb.length() == 0 ? null : sb.toString();
  }
}
