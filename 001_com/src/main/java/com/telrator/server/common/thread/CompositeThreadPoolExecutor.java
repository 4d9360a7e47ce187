/*
 * Runs pooled jobs under an identity context. Before a CompositeRunnable executes, whether it is
 * submitted directly or wrapped in a CompositeFutureRunnable, its security context or user id is
 * installed on the worker thread through IdentityService. After the job, that context is cleared,
 * and other jobs get neither step.
 */
package com.telrator.server.common.thread;

import com.telrator.common.logging.Logger;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.thread.CompositeFutureRunnable;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;

import java.util.concurrent.TimeUnit;

public class CompositeThreadPoolExecutor extends ThreadPool.CompositeThreadPoolExecutor {
	private static Logger           logger = Logger.getLogger(CompositeThreadPoolExecutor.class);
	private ThreadPool             instance;

	public CompositeThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
	      long keepAliveTime, TimeUnit unit, ThreadPool instance) {
	   // The superclass is an inner class of ThreadPool.
	   instance.super(corePoolSize, maximumPoolSize, keepAliveTime, unit);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable job) {
	   // A future wrapper holds its runnable inside, so unwrapping it gives both job kinds the
	   // same context.
	   if (job instanceof CompositeRunnable) {
	      annotate((CompositeRunnable)job);
	   }
	   else if (job instanceof CompositeFutureRunnable) {
	      annotate(((CompositeFutureRunnable)job).getCompositeRunnable());
	   }
	   // The context is set before the superclass hook runs, so that hook already sees the job's
	   // identity.
	   super.beforeExecute(t, job);
	}

	/**
	 * A security context, when present, wins over the user id; otherwise a new context is begun
	 * for the id.
	 */
	private static void annotate(CompositeRunnable job) {
	   CompositeRunnable cr = job;
      SecurityContext sc = cr.getSecurityContext();
      if (sc != null) {
         IdentityService.Provider.getInstance().setContext(sc);
      }
      else {
         int uid = cr.getUserId();
         if (uid == -1) {
            uid = -1974; // fallback id when the job has no user
         }
         IdentityService.Provider.getInstance().beginContext(uid);
      }
	}

	@Override
	protected void afterExecute(Runnable job, Throwable ex) {
	   // Clears a CompositeRunnable or future wrapper job's context so the pooled thread does not
	   // carry it into its next job.
	   if (job instanceof CompositeRunnable || job instanceof CompositeFutureRunnable) {
	      IdentityService.Provider.getInstance().clearCurrentContext();
	   }
	   super.afterExecute(job, ex);
	}

}
