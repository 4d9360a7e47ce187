package com.telrator.server.common;

import com.telrator.common.AsynchronousOperation;
import com.telrator.common.CompositeException;
import com.telrator.common.logging.Logger;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.repository.User;

public abstract class AbstractAsynchronousOperation implements AsynchronousOperation {
   private static final Logger logger = Logger.getLogger(AbstractAsynchronousOperation.class.getName());
   private CompositeException error;
   // State bits: 0x1 initialized, 0x2 running, 0x4 completed (status mask 0xf);
   // 0x10 success, 0x20 cancelled, 0x40 failed (outcome mask 0xf0);
   // 0x100 cancel requested, 0x200 not cancellable, 0x1000 result available.
   private int state = 1;
   private Object result;

   private int userId = -1;
   private User user = null;
   private String threadName = "Asynchronous Operation";

   // Starts the operation and blocks until it is done.
   public Object run() throws CompositeException, InterruptedException {
      start();
      waitUntilDone();
      if (isSuccess()) {
         return getResult();
      }
      else if (isFailure()) {
         throw getError();
      }
      else if (isCancelled()) {
         throw new InterruptedException();
      }
      else {
         throw new Error("Panic. Unexpected operation state: " + getState());
      }
   }

   // This method runs the operation in a separate thread.
   public void start() {
      synchronized (getLock()) {
         // Only a fresh operation may start. 1 ^ 3 = 2 clears initialized and sets running, so a
         // second start() throws.
         if ((state & 0xf) != 1) {
            throw new IllegalStateException();
         }
         state ^= 3;
      }

      // The state changes under the lock before the job is submitted, so waiters see running as
      // soon as start() returns.
      ThreadPool.getInstance().runJob(new OperationRunnable(this, userId));
   }

   // Blocks until a result is available or the operation is done.
   public void waitUntilResult() throws IllegalStateException, InterruptedException {
      synchronized (getLock()) {
         // Waiting before start() would block forever, so it is rejected.
         if ((state & 0xf) == 1) {
            throw new IllegalStateException();
         }
         // Returns on either result available (0x1000) or completed (0x4), so a partial result can
         // be read before the operation is done.
         waitForState(0x1004);
      }
   }

   // Blocks until the operation either completes or fails or is cancelled.
   public void waitUntilDone() throws IllegalStateException, InterruptedException {
      synchronized (getLock()) {
         if ((state & 0xf) == 1) {
            throw new IllegalStateException();
         }
         waitForState(4);
      }
   }

   // Requests cancellation of a running operation and wakes up any waiting
   // callers.
   public void cancel() throws IllegalStateException {
      synchronized (getLock()) {
         // Cancellation is only accepted while running and before setNotCancellable() was called.
         if ((state & 0xf) != 2 || (state & 0x200) > 0) {
            throw new IllegalStateException();
         }
         // Guarded because XOR would clear an already pending request.
         if ((state & 0x100) == 0) {
            state ^= 0x100;
         }
         // Wakes waiters so waitForState sees the request and throws InterruptedException.
         getLock().notifyAll();
      }
   }

   public int getState() {
      synchronized (getLock()) {
         return state;
      }
   }

   public Object getResult() {
      synchronized (getLock()) {
         return result;
      }
   }

   public CompositeException getError() {
      synchronized (getLock()) {
         return error;
      }
   }

   public boolean isInitialized() {
      synchronized (getLock()) {
         return (state & 1) > 0;
      }
   }

   public boolean isRunning() {
      synchronized (getLock()) {
         return (state & 0xf) == 2;
      }
   }

   public boolean isDone() {
      synchronized (getLock()) {
         return (state & 0xf) == 4;
      }
   }

   public boolean isFailure() {
      synchronized (getLock()) {
         // getState() re-enters the same monitor, which Java allows.
         return (getState() & 0xf) == 4 &&
            (getState() & 0xf0) == 64 ? true : false;
      }
   }

   public boolean isSuccess() {
      synchronized (getLock()) {
         return (getState() & 0xf) == 4 &&
            (getState() & 0xf0) == 16 ? true : false;
      }
   }

   public boolean isCancelled() {
      synchronized (getLock()) {
         return (getState() & 0xf) == 4 &&
            (getState() & 0xf0) == 32 ? true : false;
      }
   }

   public boolean isCancellable() {
      synchronized (getLock()) {
         return (state & 0x200) > 0 ? false : true;
      }
   }

   public boolean isCancelPending() {
      synchronized (getLock()) {
         return (state & 0x100) > 0 ? true : false;
      }
   }

   public boolean isResultAvailable() {
      synchronized (getLock()) {
         return (state & 0x1000) > 0 ? true : false;
      }
   }

   // Returns a lock to synchronize on when modifying or examining the state of
   // the operation. This is the current AsynchronousOperation instance.
   public final Object getLock() {
      return this;
   }

   // Subclasses override this method to do the actual work involved in
   // retrieving and returning the data.
   protected abstract void performOperation() throws CompositeException, InterruptedException;

   // Subclasses call this method when they have a result available.
   protected void setResult(Object result) {
      synchronized (getLock()) {
         this.result = result;
         state |= 0x1000;
         // Releases waitUntilResult() callers without completing the operation.
         getLock().notifyAll();
      }
   }

   // Subclasses call this method to indicate that the operation cannot be
   // cancelled.
   protected void setNotCancellable() {
      synchronized (getLock()) {
         state |= 0x200;
      }
   }

   protected String getThreadName() {
      return threadName;
   }

   protected int getUserId() {
      return userId;
   }

   private class OperationRunnable extends CompositeRunnable {
      protected AbstractAsynchronousOperation operation;

      protected OperationRunnable(AbstractAsynchronousOperation operation, int uid) {
         super(operation.getThreadName(), uid);
         this.operation = operation;
      }

      protected OperationRunnable(AbstractAsynchronousOperation operation, SecurityContext securityContext) {
         super(operation.getThreadName(), securityContext);
         this.operation = operation;
      }

     @Override
     public void run() {
        long start = System.currentTimeMillis();

        if (logger.isDebug()) {
            logger.debug("Running AsynchronousOperation "
                    + operation.getClass().getName() +
                    " tid:" + Thread.currentThread().getName());
        }

         Object lock = operation.getLock();

         try {
            performOperation();
            // Mark the operation as completed successfully.
            synchronized (lock) {
               // 0x2 ^ 0x16 = 0x14: clears running, sets completed and success.
               operation.state ^= 0x16;
            }
         }
         catch (CompositeException e) {
            // Record error.
            synchronized (lock) {
               operation.error = e;
               // 0x2 ^ 0x46 = 0x44: clears running, sets completed and failed.
               operation.state ^= 0x46;
            }
         }
         catch (InterruptedException e) {
            // Mark the operation as completed and flag result as cancelled.
            synchronized (lock) {
               operation.state ^= 0x26;
               // The request is consumed once the cancellation has taken effect.
               operation.state &= ~0x100;
            }
         }
         catch (Throwable e) {
            // Record error.
            synchronized (lock) {
               // Non-CompositeException throwables are wrapped, so run() always rethrows a
               // CompositeException for failures.
               operation.error = new CompositeException(e);
               operation.state ^= 0x46;
            }
         }
         finally {
            // Wake up any callers blocking on the lock.
            synchronized (lock) {
               // Runs on every path so callers in waitUntilDone() are woken.
               lock.notifyAll();
            }

            if (logger.isDebug()) {
                long duration = System.currentTimeMillis()-start;
                logger.debug("Finished AsynchronousOperation "
                        + operation.getClass().getName() +
                        " state:0x" + Integer.toHexString(operation.state) +
                        " duration:" + duration + " ms" +
                        " tid:" + Thread.currentThread().getName());
            }
         }
      }
  }

   /**
    * Caller must hold the lock, since wait() needs the monitor. The cancel bit is checked only
    * after a wakeup, not before the first wait.
    */
   private void waitForState(int state) throws InterruptedException {
      while ((this.state & state) == 0) {
         getLock().wait();
         // Interrupt if cancelled.
         if ((this.state & 0x100) > 0) {
            throw new InterruptedException();
         }
      }
   }

}
