package com.telrator.common.thread;

/**
 * Told of an error that a job of a ThreadPool threw.
 */
public interface ThreadPoolErrorListener {
  void reportThreadPoolError(Throwable t);
}
