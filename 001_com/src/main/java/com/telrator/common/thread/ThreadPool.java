package com.telrator.common.thread;

import com.telrator.common.logging.Logger;

import java.lang.reflect.Constructor;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs jobs on pooled threads. A pool with a maximum queues the jobs past it; a pool without one
 * (maximum &lt;= 0) grows as needed. The common pools run jobs at high, normal and minimal thread
 * priority, and at once.
 */
public class ThreadPool {

  private static final Logger logger = Logger.getLogger(ThreadPool.class);

  /** The server's executor, which runs each job in its user's security context. */
  private static final String SERVER_EXECUTOR = "com.telrator.server.common.thread.CompositeThreadPoolExecutor";
  private static final long KEEP_ALIVE_SECONDS = 60;

  private static volatile ThreadPoolErrorListener commonErrorListener;

  private static final ThreadPool highPool = new ThreadPool("Common-High", -1, Thread.MAX_PRIORITY, true);
  private static final ThreadPool normalPool = new ThreadPool("Common-Normal", -1, Thread.NORM_PRIORITY, true);
  private static final ThreadPool minimalPool = new ThreadPool("Common-Minimal", -1, Thread.MIN_PRIORITY, true);
  private static final ThreadPool immediatePool = new ThreadPool("Common-Immediate", -1, Thread.NORM_PRIORITY, true);

  private final String name;
  private final boolean common;
  private volatile CompositeThreadPoolExecutor executor;
  private volatile ThreadPoolErrorListener errorListener;

  public ThreadPool(String name, int maxThreads) {
    this(name, maxThreads, Thread.NORM_PRIORITY);
  }

  public ThreadPool(String name, int maxThreads, int priority) {
    this(name, maxThreads, priority, false);
  }

  /**
   * A pool of up to maxThreads threads; idle threads end after a while, so the pool shrinks
   * below coreThreads as well when there is no work.
   */
  public ThreadPool(String name, int coreThreads, int maxThreads, int priority) {
    this(name, Math.max(coreThreads, maxThreads), priority, false);
  }

  private ThreadPool(String name, int maxThreads, final int priority, boolean common) {
    this.name = name;
    this.common = common;
    this.executor = makeExecutor(maxThreads);
    final String prefix = name;
    executor.setThreadFactory(new ThreadFactory() {
      private final AtomicInteger count = new AtomicInteger();

      public Thread newThread(Runnable r) {
        Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
        t.setDaemon(true);
        t.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
        return t;
      }
    });
  }

  private CompositeThreadPoolExecutor makeExecutor(int maxThreads) {
    int core = maxThreads > 0 ? maxThreads : 0;
    int max = maxThreads > 0 ? maxThreads : Integer.MAX_VALUE;
    CompositeThreadPoolExecutor result = null;
    try {
      Class<?> cls = Class.forName(SERVER_EXECUTOR);
      Constructor<?> ctor = cls.getConstructor(int.class, int.class, long.class, TimeUnit.class, ThreadPool.class);
      result = (CompositeThreadPoolExecutor) ctor.newInstance(core, max, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, this);
    } catch (ClassNotFoundException e) {
      // outside the server: jobs run without a security context
    } catch (Exception e) {
      logger.log("Cannot create " + SERVER_EXECUTOR, e);
    }
    if (result == null) {
      result = new CompositeThreadPoolExecutor(core, max, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
    }
    if (maxThreads > 0) {
      result.allowCoreThreadTimeOut(true);
    }
    return result;
  }

  /**
   * The common pool of normal priority.
   */
  public static ThreadPool getInstance() {
    return normalPool;
  }

  public static void runHighPriorityJob(Runnable job) {
    highPool.runJob(job);
  }

  public static void runNormalPriorityJob(Runnable job) {
    normalPool.runJob(job);
  }

  public static void runMinimalPriorityJob(Runnable job) {
    minimalPool.runJob(job);
  }

  /**
   * Runs the job on a thread of its own at once, never queued behind other jobs.
   */
  public static void runJobImmediately(Runnable job) {
    immediatePool.runJob(job);
  }

  public static int getCommonPoolsActiveCount() {
    return highPool.getActiveCount() + normalPool.getActiveCount() + minimalPool.getActiveCount()
        + immediatePool.getActiveCount();
  }

  public void runJob(Runnable job) {
    executor.execute(job);
  }

  public int getActiveCount() {
    return executor.getActiveCount();
  }

  public void setMaxThreads(int maxThreads) {
    if (maxThreads <= 0) {
      return;
    }
    synchronized (this) {
      CompositeThreadPoolExecutor old = executor;
      if (old.getQueue() instanceof SynchronousQueue && !old.isShutdown()) {
        // a pool without a maximum cannot queue; its idle threads end after the keep-alive time
        CompositeThreadPoolExecutor bounded = makeExecutor(maxThreads);
        bounded.setThreadFactory(old.getThreadFactory());
        executor = bounded;
        return;
      }
    }
    if (maxThreads > executor.getMaximumPoolSize()) {
      executor.setMaximumPoolSize(maxThreads);
      executor.setCorePoolSize(maxThreads);
    } else {
      executor.setCorePoolSize(maxThreads);
      executor.setMaximumPoolSize(maxThreads);
    }
  }

  /**
   * Sets who is told of errors of the jobs; for the common pools, of all of them.
   */
  public void setErrorListener(ThreadPoolErrorListener listener) {
    if (common) {
      commonErrorListener = listener;
    } else {
      errorListener = listener;
    }
  }

  public void shutdown() {
    executor.shutdown();
  }

  public String getName() {
    return name;
  }

  private void reportError(Throwable t) {
    logger.log("Error in job of thread pool " + name, t);
    ThreadPoolErrorListener listener = common ? commonErrorListener : errorListener;
    if (listener != null) {
      listener.reportThreadPoolError(t);
    }
  }

  /**
   * The executor of a pool; the server extends it to run each job in its security context.
   */
  public class CompositeThreadPoolExecutor extends ThreadPoolExecutor {

    public CompositeThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit) {
      super(corePoolSize, maximumPoolSize, keepAliveTime, unit, queueFor(maximumPoolSize));
    }

    @Override
    protected void beforeExecute(Thread t, Runnable job) {
      if (job instanceof CompositeRunnable) {
        ((CompositeRunnable) job).started(t);
      }
      super.beforeExecute(t, job);
    }

    @Override
    protected void afterExecute(Runnable job, Throwable ex) {
      super.afterExecute(job, ex);
      if (job instanceof CompositeRunnable) {
        ((CompositeRunnable) job).finished();
      }
      if (ex != null) {
        reportError(ex);
      }
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable job, T value) {
      if (job instanceof CompositeRunnable) {
        return new CompositeFutureRunnable<T>((CompositeRunnable) job, value);
      }
      return super.newTaskFor(job, value);
    }
  }

  private static BlockingQueue<Runnable> queueFor(int maximumPoolSize) {
    return maximumPoolSize == Integer.MAX_VALUE ? new SynchronousQueue<Runnable>() : new LinkedBlockingQueue<Runnable>();
  }
}
