package com.telrator.common;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

/**
 * Lock diagnostics of the server process.
 */
public class RWLock {

  /**
   * For each thread that holds or waits for a lock: its state, the lock it waits for and its
   * owner, and the monitors and locks it holds.
   */
  public static String getLockInfo() {
    StringBuilder sb = new StringBuilder();
    ThreadInfo[] threads = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
    for (ThreadInfo t : threads) {
      MonitorInfo[] monitors = t.getLockedMonitors();
      LockInfo[] synchronizers = t.getLockedSynchronizers();
      if (t.getLockInfo() == null && monitors.length == 0 && synchronizers.length == 0) {
        continue;
      }
      sb.append('"').append(t.getThreadName()).append("\" id=").append(t.getThreadId()).append(' ')
          .append(t.getThreadState());
      if (t.getLockInfo() != null) {
        sb.append(" waiting for ").append(t.getLockInfo());
        if (t.getLockOwnerName() != null) {
          sb.append(" held by \"").append(t.getLockOwnerName()).append('"');
        }
      }
      sb.append('\n');
      for (MonitorInfo m : monitors) {
        sb.append("    holds monitor ").append(m).append('\n');
      }
      for (LockInfo l : synchronizers) {
        sb.append("    holds lock ").append(l).append('\n');
      }
    }
    return sb.toString();
  }
}
