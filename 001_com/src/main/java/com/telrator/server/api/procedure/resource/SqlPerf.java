/*
 * Measures SQL throughput by running one query repeatedly from a given number of threads, all
 * under the caller's session, for a given number of seconds. invokeInternal starts the Worker
 * threads, sleeps in half-second steps while printing progress dots, then tells each worker to
 * stop and joins it. Workers share an AtomicInteger of executions and a Callback that keeps the
 * row count and the fastest and slowest query times. Each run opens and commits its own
 * auto-commit transaction. After all workers finish, the six outputs are filled from that shared
 * state and the measured wall-clock time.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.common.services.security.IdentityService;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test procedure to drive a SQL query.
 */
public class SqlPerf
    extends AbstractBuiltInProcedure {


  @Override
  public String getPath() { return "/lib/resource/SqlPerf"; }

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    BuiltInProcedureInfo bpInfo = createInfo("SqlPerf", 3);
    bpInfo.addParameter("sql",               (byte) 1, DataTypeFactory.DATA_TYPE_STRING);
    bpInfo.addParameter("threads",           (byte) 1, JdbcDataTypes.INTEGER);
    bpInfo.addParameter("duration",          (byte) 1, JdbcDataTypes.INTEGER);
    // The six entries after the three inputs are filled in this order as outValues[0] through
    // outValues[5].
    bpInfo.addParameter("numExecutions",     (byte) 4, JdbcDataTypes.INTEGER);
    bpInfo.addParameter("queriesPerSecond",  (byte) 4, JdbcDataTypes.DOUBLE);
    bpInfo.addParameter("rowsPerQuery",      (byte) 4, JdbcDataTypes.INTEGER);
    bpInfo.addParameter("queryTimeMillis",   (byte) 4, JdbcDataTypes.FLOAT);
    bpInfo.addParameter("queryTimeMillisMin",(byte) 4, JdbcDataTypes.INTEGER);
    bpInfo.addParameter("queryTimeMillisMax",(byte) 4, JdbcDataTypes.INTEGER);
    return bpInfo;
  }

  @Override
  public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {
    System.out.println("invokeInternal: Tx.id=" + tcontext.getId() + " request.hc=" + System.identityHashCode(request));
    if (args.length != 3 ||
        args[0].getBaseType() != 267 ||  // sql
        args[1].getBaseType() != 265 ||  // numThreads
        args[2].getBaseType() != 265 ||  // duration (s)
        outValues.length != 6 ||
        outValues[0].getBaseType() != 265 ||
        outValues[1].getBaseType() != 264 ||
        outValues[2].getBaseType() != 265 ||
        outValues[3].getBaseType() != 264 ||
        outValues[4].getBaseType() != 265 ||
        outValues[5].getBaseType() != 265) {
      throwBadArgumentTypeException();
    }
    String sql = args[0].toString();
    int numThreads = args[1].getInteger();
    int duration = args[2].getInteger();

    Worker[] workers = new Worker[numThreads];
    AtomicInteger numExecs = new AtomicInteger(0);
    Callback cb = new Callback();

    Session sess = tcontext.getSession();

    for (int i = 0; i < workers.length; i++) {
      workers[i] = new Worker(sql, numExecs, sess, cb);
    }

    // The deadline is fixed before the threads start, so thread start-up counts against the
    // duration; a duration of 10 gives a deadline 10000 ms ahead.
    long endTime = System.currentTimeMillis() + duration * 1000;

    for (Worker w : workers) {
      w.start();
    }
    // Timing starts once all workers are started and ends after they are joined, so it includes
    // the final queries that were in flight when the stop was signalled.
    long start = System.currentTimeMillis();

    System.out.print(System.identityHashCode(this));
    // An interrupt of the calling thread ends the wait early instead of failing, and the workers
    // are still stopped and joined.
    while (System.currentTimeMillis() < endTime) {
      try { Thread.sleep(500); System.out.print("."); }
      catch (InterruptedException ex) { break; }
    }
    System.out.println();

    // All stop flags are set first and the joins come afterwards, so every worker sees the stop
    // while earlier ones are being waited on.
    for (Worker w : workers) { w.isDone = true; }
    for (Worker w : workers) {
      try { w.join(); } catch (InterruptedException ex) {}
    }

    long elapsedMilis = System.currentTimeMillis() - start;
    outValues[0].setInteger(numExecs.get(), true);
    // Executions per second: 1000 executions over 20000 ms gives 50.0.
    outValues[1].setDouble(((double) numExecs.get()) / elapsedMilis * 1000);
    // This is the row count of a single query, not an average.
    outValues[2].setInteger(cb.rowsPerQuery, true);
    // Wall-clock time times the thread count is divided by executions from all threads: with one
    // thread, 20000 ms over 1000 executions gives 20.0. With zero executions the result is Infinity.
    outValues[3].setDouble(((double) elapsedMilis) * numThreads / numExecs.get());
    outValues[4].setInteger(cb.minElapsed.get(), true);
    outValues[5].setInteger(cb.maxElapsed.get(), true);

    return 0;
  }

  private static final class Callback {

    /**
     * Written by whichever worker first finds it zero; volatile so that the main thread reads the
     * value the workers wrote.
     */
    private volatile int rowsPerQuery = 0;

    /**
     * Starts at 10000000 ms so that the first recorded time replaces it; the value is reported
     * unchanged if no query was ever timed.
     */
    private final AtomicInteger minElapsed = new AtomicInteger(10000000);
    private final AtomicInteger maxElapsed = new AtomicInteger(0);

    /**
     * Each loop retries only while the new time still beats the current bound and the swap lost a
     * race. With the minimum at 50, a time of 30 is stored; if another thread stored 20 first, the
     * reread shows 30 is not smaller and the loop ends.
     */
    void addElapsed(int time) {
      int cur;
      do {
        cur = minElapsed.get();
      } while (time < cur && !minElapsed.compareAndSet(cur, time));

      do {
        cur = maxElapsed.get();
      } while (time > cur && !maxElapsed.compareAndSet(cur, time));
    }
  }

  private static final class Worker extends Thread {

    private final String sql;
    private final AtomicInteger numExecs;
    private final Session sess;
    /**
     * Set by the main thread to end the loop; volatile so that the change is seen between queries.
     */
    private volatile boolean isDone = false;
    private final Callback c;

    Worker(String sql, AtomicInteger numExecs, Session sess, Callback c) {
      this.sql = sql;
      this.numExecs = numExecs;
      this.sess = sess;
      this.c = c;
    }

    @Override
    public void run() {
      IdentityService identitySvc = IdentityService.Provider.getInstance();
      // Set once in each worker thread, before any transaction is created under the shared
      // session.
      identitySvc.setContext(new ServerSecurityContext(sess));

      while (!isDone) {
        // Counted before the query runs, so a run that fails, or that is in progress when the stop
        // flag is set, is still counted.
        numExecs.getAndIncrement();

        TransactionContext tcontext = null;
        SqlRequest request = null;
        int numRows = 0;
        // The timing covers creating the transaction and request and committing, not only the
        // query itself.
        long start = System.currentTimeMillis();

        try {
          tcontext = TransactionManager.createTransaction(sess, TransactionContext.TXN_MODE_AUTO_COMMIT, 0);
          request = RequestManager.Provider.getInstance().createSqlRequest(tcontext, sql);
          request.execute();

          TableCursor cursor = request.getResultCursor();
          Value[] row = cursor.createValueArray();

          // Rows are counted and discarded; the same row array is reused for every row.
          while (cursor.next(row)) {
            numRows++;
          }

          if (c.rowsPerQuery == 0) {
            c.rowsPerQuery = numRows;
          }

          cursor.close();
          request.close(Request.REQUEST_STATUS_SUCCESS);
          tcontext.commit();

        }
        finally {
          // On success the request is already closed and the transaction committed, so these steps
          // only clean up after an exception. That exception then ends this worker's thread once
          // the elapsed time is recorded.
          if (request != null && !request.isClosed()) {
            request.close(Request.REQUEST_STATUS_FAILED);
          }

          if (tcontext != null && !tcontext.isFinished()) {
            tcontext.rollback();
          }
          c.addElapsed((int) (System.currentTimeMillis() - start));
        }
      }
    }
  }
}
