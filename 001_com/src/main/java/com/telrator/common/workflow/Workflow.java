/*
 * Runs a chain of stages as a pipeline of threads. execute gives each stage after the first a
 * bounded queue in front of it, starts numberOfThreads threads per stage running runStage, and
 * joins them all. Each thread creates and registers its own executor, so cancel and fail can reach
 * every executor and execute can destroy them once every thread has stopped. All threads share the
 * cancelled and failure flags and check them in every loop and blocked put, so one failure or
 * cancel winds the whole pipeline down.
 */
package com.telrator.common.workflow;

import com.telrator.common.logging.Logger;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs its stages side by side, each on its own threads, with a bounded queue between each stage
 * and the next. The first stage's executors are called until they return null; a later stage's
 * executors take the items of the stage before until it has ended. A failure in any executor
 * cancels the rest and is rethrown by execute.
 */
public class Workflow implements Cancellable {

  private static final Logger logger = Logger.getLogger(Workflow.class);
  /**
   * Marker put in a queue when the stage before has ended, one per consumer thread; it is compared
   * by identity, so no item can be mistaken for it.
   */
  private static final Object END = new Object();
  /**
   * Bound of each poll and offer, so a blocked thread rechecks cancelled and failure at least this
   * often.
   */
  private static final long WAIT_MILLIS = 200;

  private final StageSpecification[] stages;
  private final List<TaskExecutor> executors = new ArrayList<TaskExecutor>();
  private volatile boolean cancelled;
  /**
   * First throwable from any stage thread; fail drops later ones.
   */
  private volatile Throwable failure;

  Workflow(StageSpecification[] stages) {
    this.stages = stages;
  }

  @SuppressWarnings("unchecked")
  public void execute() throws Exception {
    final int n = stages.length;
    final BlockingQueue<Object>[] queues = new BlockingQueue[n];
    final AtomicInteger[] running = new AtomicInteger[n];
    for (int i = 0; i < n; i++) {
      // running[i] counts the live threads of stage i; its reaching zero is what ends stage i+1.
      running[i] = new AtomicInteger(stages[i].numberOfThreads);
      if (i > 0) {
        // Queue i sits in front of stage i and is sized by the stage before it; an outputQueueSize
        // of 0 still gives a capacity of 1.
        queues[i] = new ArrayBlockingQueue<Object>(Math.max(1, stages[i - 1].outputQueueSize));
      }
    }
    List<Thread> threads = new ArrayList<Thread>();
    for (int i = 0; i < n; i++) {
      for (int t = 0; t < stages[i].numberOfThreads; t++) {
        final int stage = i;
        threads.add(new Thread(new Runnable() {
          public void run() {
            runStage(stage, queues, running);
          }
        }, stages[i].name + "-" + t));
      }
    }
    for (Thread thread : threads) {
      thread.start();
    }
    try {
      for (Thread thread : threads) {
        thread.join();
      }
    } catch (InterruptedException e) {
      // Interrupted while waiting: stop every stage, then wait them out; the interrupt is rethrown
      // in place of any stage failure.
      cancel();
      for (Thread thread : threads) {
        while (thread.isAlive()) {
          try {
            thread.join();
          } catch (InterruptedException ignored) {
            // Keep waiting so that no executor is destroyed while a stage thread still uses it.
          }
        }
      }
      throw e;
    } finally {
      // Runs only after the threads are joined, so each registered executor is destroyed once,
      // with false if a stage failed or the workflow was cancelled; a throwing destroy does not
      // stop the others.
      boolean success = failure == null && !cancelled;
      synchronized (executors) {
        for (TaskExecutor executor : executors) {
          try {
            executor.destroy(success);
          } catch (Throwable t) {
            logger.warn("Failed to destroy a task executor.", t);
          }
        }
        executors.clear();
      }
    }
    // Only cancel sets cancelled, so a stage failure is rethrown as it is: an Exception or Error
    // unchanged, any other Throwable wrapped.
    if (failure instanceof Exception) {
      throw (Exception) failure;
    }
    if (failure instanceof Error) {
      throw (Error) failure;
    }
    if (failure != null) {
      throw new RuntimeException(failure);
    }
    if (cancelled) {
      throw new CancellationException("Workflow was cancelled.");
    }
  }

  @SuppressWarnings("unchecked")
  private void runStage(int i, BlockingQueue<Object>[] queues, AtomicInteger[] running) {
    StageSpecification spec = stages[i];
    // The stage's threads act for its user; -1 means there was no user to act for.
    IdentityService identity = spec.user >= 0 ? IdentityService.Provider.getInstance() : null;
    // beginContext returns the context in force before, which the finally block restores so the
    // thread ends as it began.
    SecurityContext previous = identity != null ? identity.beginContext(spec.user) : null;
    try {
      TaskExecutor executor = spec.factory.createTaskExecutor();
      // Added under the lock that cancelExecutors and execute's destroy loop also hold, so the
      // list never changes while they iterate it.
      synchronized (executors) {
        executors.add(executor);
      }
      // Both ends of a queue get the same recycler, so the copy a producer puts in the queue is
      // given back by the consumer after its execute returns; an executor must not keep its input
      // past execute.
      Recycler outRecycler = i + 1 < stages.length ? recycler(spec, stages[i + 1]) : null;
      Recycler inRecycler = i > 0 ? recycler(stages[i - 1], spec) : null;
      while (!cancelled && failure == null) {
        Object in = null;
        if (i > 0) {
          in = queues[i].poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
          // Timed out: loop back to recheck the flags.
          if (in == null) {
            continue;
          }
          if (in == END) {
            break;
          }
        }
        Object out = executor.execute(in);
        if (in != null && inRecycler != null) {
          inRecycler.recycle(in);
        }
        // In the first stage null means no more work; in a later stage it means this input yields
        // nothing to hand on.
        if (out == null) {
          if (i == 0) {
            break;
          }
          continue;
        }
        // The last stage has no queue after it, so its results are not kept.
        if (i + 1 < stages.length) {
          put(queues[i + 1], outRecycler != null ? outRecycler.copy(out) : out);
        }
      }
    } catch (Throwable t) {
      fail(t);
    } finally {
      // Runs on success, failure or cancel alike. With 2 threads in stage i and 3 in stage i+1,
      // the second thread to end takes the count from 1 to 0 and puts 3 END markers, one per
      // consumer thread.
      if (running[i].decrementAndGet() == 0 && i + 1 < stages.length) {
        for (int k = 0; k < stages[i + 1].numberOfThreads; k++) {
          put(queues[i + 1], END);
        }
      }
      if (identity != null) {
        identity.setContext(previous);
      }
    }
  }

  /** The producer's output recycler, else the consumer's input recycler. */
  private static Recycler recycler(StageSpecification producer, StageSpecification consumer) {
    Recycler r = producer.factory.getOutputRecycler();
    return r != null ? r : consumer.factory.getInputRecycler();
  }

  private void put(BlockingQueue<Object> queue, Object item) {
    try {
      // Gives up quietly once the workflow is cancelled or failed, since the consumers may have
      // stopped and the queue would never drain.
      while (!queue.offer(item, WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
        if (cancelled || failure != null) {
          return;
        }
      }
    } catch (InterruptedException e) {
      // Keeps the interrupt status and turns the interrupt into a workflow failure.
      Thread.currentThread().interrupt();
      fail(e);
    }
  }

  private void fail(Throwable t) {
    // Locked so that when two threads fail together only the first throwable is kept.
    synchronized (this) {
      if (failure == null) {
        failure = t;
      }
    }
    cancelExecutors();
  }

  public void cancel() {
    cancelled = true;
    cancelExecutors();
  }

  /**
   * Executors that are not Cancellable stop only when their thread next checks the flags.
   */
  private void cancelExecutors() {
    synchronized (executors) {
      for (TaskExecutor executor : executors) {
        if (executor instanceof Cancellable) {
          ((Cancellable) executor).cancel();
        }
      }
    }
  }

  public boolean isCancelled() {
    return cancelled;
  }
}
