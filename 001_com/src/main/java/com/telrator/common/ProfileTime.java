package com.telrator.common;

/**
 * A stopwatch that adds up the times between each start and stop, in milliseconds.
 */
public class ProfileTime {

  private long time;
  private long startedAt = -1;

  public void start() {
    startedAt = System.currentTimeMillis();
  }

  public void stop() {
    if (startedAt >= 0) {
      time += System.currentTimeMillis() - startedAt;
      startedAt = -1;
    }
  }

  /** The time measured so far, counting a running interval up to now. */
  public long getTime() {
    return startedAt >= 0 ? time + System.currentTimeMillis() - startedAt : time;
  }
}
