package com.telrator.common.thread;

import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;

/**
 * A named job for a ThreadPool. It runs for the given user id or, when none is given, in the
 * security context of the thread that made it. Others can wait for it to finish.
 */
public abstract class CompositeRunnable implements Runnable {

  private final String name;
  private final int userId;
  private final SecurityContext securityContext;
  private boolean finished = false;

  /** The thread that runs the job; null while it is not running. */
  protected volatile Thread myThread;

  public CompositeRunnable(String name) {
    this.name = name;
    this.userId = -1;
    IdentityService ids = IdentityService.Provider.getInstance();
    this.securityContext = (ids == null) ? null : ids.getCurrentContext();
  }

  /** Runs in the given security context. */
  public CompositeRunnable(String name, SecurityContext securityContext) {
    this.name = name;
    this.userId = -1;
    this.securityContext = securityContext;
  }

  public CompositeRunnable(String name, int userId) {
    this.name = name;
    this.userId = userId;
    this.securityContext = null;
  }

  public String getName() {
    return name;
  }

  public int getUserId() {
    return userId;
  }

  public SecurityContext getSecurityContext() {
    return securityContext;
  }

  synchronized void started(Thread thread) {
    finished = false;
    myThread = thread;
  }

  synchronized void finished() {
    myThread = null;
    finished = true;
    notifyAll();
  }

  public Thread getRunnableThread() {
    return myThread;
  }

  /** Interrupts the thread that runs the job, if it runs. */
  public void interruptThread() {
    Thread t = myThread;
    if (t != null) {
      t.interrupt();
    }
  }

  /**
   * Waits until the job has run.
   */
  public synchronized void joinWithThread() {
    try {
      while (!finished) {
        wait();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Waits at most timeoutMs (0: no limit) until the job has run; true if it has.
   */
  public synchronized boolean joinWithThread(long timeoutMs) {
    if (timeoutMs <= 0) {
      joinWithThread();
      return finished;
    }
    long end = System.currentTimeMillis() + timeoutMs;
    try {
      long left;
      while (!finished && (left = end - System.currentTimeMillis()) > 0) {
        wait(left);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return finished;
  }

  @Override
  public String toString() {
    return name;
  }
}
