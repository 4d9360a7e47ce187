/*
 * Builds a first-stage executor that runs a reader executor and a writer executor on one thread:
 * each call asks the reader for one item, hands a copy to the writer, then gives the copy back. It
 * returns TRUE per item and null once the reader returns null, which ends the stage loop in
 * Workflow. Cancel and destroy are passed on to both.
 */
package com.telrator.common.workflow.templates;

import com.telrator.common.workflow.Recycler;
import com.telrator.common.workflow.TaskExecutor;
import com.telrator.common.workflow.TaskExecutorFactory;

/**
 * Couples a reader and a writer in one executor: each call reads one item and writes it at once,
 * and ends (returns null) when the reader does.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CompositeTaskExecutorFactory extends NonRecyclingTaskExecutorFactory<Void, Boolean> {

  private final TaskExecutorFactory reader;
  private final TaskExecutorFactory writer;

  public CompositeTaskExecutorFactory(TaskExecutorFactory reader, TaskExecutorFactory writer) {
    this.reader = reader;
    this.writer = writer;
  }

  public TaskExecutor<Void, Boolean> createTaskExecutor() throws Exception {
    final TaskExecutor r = reader.createTaskExecutor();
    final TaskExecutor w = writer.createTaskExecutor();
    // The reader's output recycler is preferred, as between Workflow stages; with none, the writer
    // gets items exactly as the reader returned them.
    final Recycler recycler = reader.getOutputRecycler() != null ? reader.getOutputRecycler() : writer.getInputRecycler();
    return new CancellableTaskExecutor<Void, Boolean>() {
      protected Boolean doExecute(Void input) throws Exception {
        Object item = r.execute(null);
        if (item == null) {
          return null;
        }
        if (recycler != null) {
          item = recycler.copy(item);
        }
        w.execute(item);
        if (recycler != null) {
          recycler.recycle(item);
        }
        return Boolean.TRUE;
      }

      public void cancel() {
        super.cancel();
        if (r instanceof com.telrator.common.workflow.Cancellable) {
          ((com.telrator.common.workflow.Cancellable) r).cancel();
        }
        if (w instanceof com.telrator.common.workflow.Cancellable) {
          ((com.telrator.common.workflow.Cancellable) w).cancel();
        }
      }

      public void destroy(boolean success) {
        try {
          r.destroy(success);
        } finally {
          // In a finally block so the writer is destroyed even when the reader's destroy throws.
          w.destroy(success);
        }
      }
    };
  }
}
