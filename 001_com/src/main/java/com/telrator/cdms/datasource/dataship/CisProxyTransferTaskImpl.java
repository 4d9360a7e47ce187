package com.telrator.cdms.datasource.dataship;

import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.common.StringUtil;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.repository.Table;

import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base stage. Each output, any leftover data, done and close are passed to the next operator.
 * Status goes from OPEN to NOMOREDATA (done) or CANCELPENDING (cancel), then to CLOSEWAIT when a
 * worker exits, and to CLOSED in close().
 */
public abstract class CisProxyTransferTaskImpl implements CisProxyTransferTask
{
	public static String DATASHIP_TEMP_DIR = "dataship";

	protected String m_taskName;

	protected Table m_targetTableMetadata;
	protected DataSourceConnection m_srcDsrcConnection;
	protected DataSourceConnection m_targetDsrcConnection;
	protected CisProxyTransferTask m_nextDFlowOperator;

	protected static final Logger m_logger = Logger.getLogger(CisProxyTransferTaskImpl.class);

	//===================
	// for synchronization
	//===================

	private volatile StatusType m_status = StatusType.OPEN;
	private WorkerModel m_workerModel;
	/**
	 * Set when a worker starts or signs up; this class never clears it.
	 */
	private volatile boolean m_hasWorker;
	/**
	 * Touched only while holding the write lock.
	 */
	private final LinkedList m_workQueue  = new LinkedList();
	private final ReentrantReadWriteLock m_rwLock = new ReentrantReadWriteLock();
	/**
	 * Conditions can only be made from the write lock, so every wait and signal here happens under
	 * the write lock.
	 */
	private final Condition m_waitingCondition = m_rwLock.writeLock().newCondition();

	private enum WORKERMANDATE {
		KEEPWORKING,
		EXITRIGHTAWAY,    //  without processing what is left on the queue
		EXITAFTERALLJOBS  //  after processing what is left on the queue, call done on the output.
	};

	protected CisProxyTransferTaskException m_throwable;

	//===================
	// for IO
	//===================

	private String m_columnDelimiter = null;
	private String m_rowDelimiter = null;
	private String m_escapeChar = null;

	protected CisProxyTransferTaskImpl() {
		// does nothing
	}

	protected void initialize(Table targetTableMetadata,
										 DataSourceConnection srcDsrcConnection,
										 DataSourceConnection targetDsrcConnection,
										 WorkerModel workerModel,
										 CisProxyTransferTask nextDFlowOperator,
										 String taskName)  {
		m_targetTableMetadata = targetTableMetadata;
		m_srcDsrcConnection  = srcDsrcConnection;
		m_targetDsrcConnection = targetDsrcConnection;
		m_workerModel = workerModel;
		/*  m_workerModel
		 *  CREATEWORKERS: a worker thread is started right away.
		 *  NOWORKERS: each work unit is processed on the caller's thread in addToQueue().
		 *  ACCEPTVOLUNTEERWORKERS: a caller may volunteer as the worker through beWorker().
		 */

		if (m_workerModel == WorkerModel.CREATEWORKERS) {
			// The worker carries the creating thread's security context, so the pool thread runs
			// under the same identity.
			ThreadPool.runJobImmediately(new CisProxyTransferWorker(m_targetTableMetadata.getPath().getName(),getSecurityContext()));
			m_hasWorker = true;
		}
		m_nextDFlowOperator = nextDFlowOperator;
		m_taskName = taskName;
	}

	public String getProperty(String key) {
		if (CisProxyTransferTask.KEY_COLUMN_DELIMITER.equalsIgnoreCase(key)) {
			return getColumnDelimiter();
		} else if (CisProxyTransferTask.KEY_ROW_DELIMITER.equals(key)) {
			return getRowDelimiter();
		} else if (CisProxyTransferTask.KEY_ESCAPE_CHAR.equals(key)) {
			return getEscapeChar();
		} else if (CisProxyTransferTask.KEY_EMPTYSTR_INDICATOR.equals(key)) {
			// Empty strings are written as nothing, and the last column gets no trailing
			// delimiter.
			return "";
		} else if (CisProxyTransferTask.KEY_LAST_COLUMN_NEED_DELIMITER.equals(key)) {
			return "false";
		} else{
			return null;
		}
	}

	@Override
	public CisProxyTransferTaskException getTransferException() {
		return m_throwable;
	}

	//===================
	//Methods for getting status info:
	//   status()
	//   cancel()
	//   close()
	//===================

	@Override
	public StatusType status() {
		//  Concurrency ----  The status can be checked any time
		m_rwLock.readLock().lock();
		StatusType ret = m_status;
		m_rwLock.readLock().unlock();
		return ret;
	}

	@Override
	public void cancel() {
		m_rwLock.writeLock().lock();
		try {
			if (m_status == StatusType.OPEN) {
				m_status = StatusType.CANCELPENDING;
				m_waitingCondition.signalAll(); // wake any threads waiting on the work queue
			}
		} finally {
			m_rwLock.writeLock().unlock();
		}
		//  Once cancelled, the status never goes back to OPEN. Waiting workers see it
		//  right away; a working worker sees it after finishing its current work unit.
	}

	@Override
	public void close() {
		m_rwLock.writeLock().lock();
		try {
			// A repeated close returns at once.
			if (m_status == StatusType.CLOSED) return;
			// With a worker, close ends the input and waits for CLOSEWAIT. await releases the
			// write lock so the worker can record its exit. After a cancel, done() does nothing,
			// but the worker still reaches CLOSEWAIT.
			if (m_hasWorker) {
				done();
				while (m_status != StatusType.CLOSEWAIT) {
					try {
						m_waitingCondition.await();
					} catch (InterruptedException e) {
						//  should not happen, if happens can be ignored
					}
				}
			}
			m_status = StatusType.CLOSED;
		} finally {
			m_rwLock.writeLock().unlock();
		}
		//  Propogate close
		if (m_nextDFlowOperator != null) {
			m_nextDFlowOperator.close();
		}
		//  Cleanup
		cleanup();
	}

	@Override
	public void done( ) {
		//  After done() the task takes no more input: the status becomes NOMOREDATA
		//  and all waiting threads are woken. Without a worker, the leftover data and
		//  the 'done-ness' are propagated to the next operator here; otherwise the
		//  worker propagates them when it exits.

		boolean propagteDone = false;
		m_rwLock.writeLock().lock();
		try {
			if (m_status == StatusType.OPEN) {
				m_status = StatusType.NOMOREDATA;
				propagteDone = (! m_hasWorker);  // no worker will propagate it
				m_waitingCondition.signalAll(); // wake any threads waiting on the work queue
			}
		} finally {
			m_rwLock.writeLock().unlock();
		}
		//  Propagte the 'done-ness'
		if (propagteDone && m_nextDFlowOperator != null) {
			// Failing to pass on the leftover is only logged; done still reaches the next
			// operator.
			Object leftOver = getLeftOverData();
			if (leftOver != null) {
				try {
					m_nextDFlowOperator.addToQueue(leftOver);
				} catch (CisProxyTransferTaskException e) {
					m_logger.warn("Could not propagte leftover data on CisProxyTransferTask.done", e);
				}
			}
			m_nextDFlowOperator.done();
		}
	}

	//===================
	//Methods for creating/volunteering threads:
	//	needWorker()
	//	beWorker()
	//===================
	@Override
	public boolean needWorker() {
		boolean hasWorker = false;
		//	read status and worker flag together under the lock
		m_rwLock.writeLock().lock();
		// A true answer is only a hint: beWorker tests again under the lock, so of two callers
		// that both see true, only one becomes the worker.
		StatusType status = m_status;
		hasWorker = m_hasWorker;
		m_rwLock.writeLock().unlock();

		if (status == StatusType.OPEN &&
			m_workerModel == WorkerModel.ACCEPTVOLUNTEERWORKERS &&
			hasWorker == false) {
			return true;
		}
		return false;
	}

	@Override
	public void beWorker() {
		boolean letWorkerIn = false;
		m_rwLock.writeLock().lock();
		try {
			//  still test again, another thread can get in
			if (m_status == StatusType.OPEN && m_workerModel ==
				   WorkerModel.ACCEPTVOLUNTEERWORKERS && m_hasWorker == false) {
				m_hasWorker = true;
				letWorkerIn = true;
			} else {
				m_logger.log(m_taskName+ "beWroker: already has worker thread");
			}
		} finally {
			m_rwLock.writeLock().unlock();
		}

		if (letWorkerIn) {
			try {
				preWorkerSignup();
			} catch (CisProxyTransferTaskException e) {
				//	 TODO: change what this do. Set exception in the currect thread
				//	 so it's not worker's business when exception happens.
				m_logger.log(m_taskName+ "beWroker: worker signup faile, error: ", e);
			}
			// A failed signup is only logged; the worker loop still runs.
			keepWorking();
		}
	}

	//===================
	//Methods for adding data to work queue:
	//   adddToQueue
	//===================
	@Override
	public void addToQueue(Object consumable) throws CisProxyTransferTaskException {
		m_rwLock.writeLock().lock();
		try {
			if (m_status != StatusType.OPEN) {
				throw new CisProxyTransferTaskException(new Exception( "Task not open any more"));
			}

			// With NOWORKERS the work runs on the caller's thread while it holds the write lock,
			// so status(), cancel() and done() from other threads wait for it. The done() called
			// from processWorkUnit re-enters the lock, which the reentrant lock allows.
			if (m_workerModel != WorkerModel.NOWORKERS) {
				m_workQueue.add(consumable);
				m_waitingCondition.signalAll();  // several threads may be waiting on the same condition
			} else {
				// The next operator's done() may already have been called from processWorkUnit;
				// done() acts only while OPEN.
				if (processWorkUnit(consumable) && m_nextDFlowOperator != null) m_nextDFlowOperator.done();
			}
		} finally {
			m_rwLock.writeLock().unlock();
		}
	}

	/* =========================== Abstract functions for the concrete class to define their specific behavior ============================*/

	protected void preWorkerSignup()  throws CisProxyTransferTaskException {
		// Default do nothing.
	}

	protected Object getLeftOverData() {
		//  Some datashipping may need this. Default do nothing
		return null;
	}


	/**
	 * Returns the output for the next operator, or null for none; throwing ends the transfer.
	 */
	protected abstract Object workOnConsumable (Object consumable) throws CisProxyTransferTaskException;
	protected abstract void cleanup( );
	/* ======================================================================================================================================*/

	protected String getColumnDelimiter() {
		if (m_columnDelimiter == null) {
			// Only the first character of a configured value is used, and an unset or empty value
			// gives "|". The result is cached for the life of the task.
			String columnDelimiterString = NewConfig.getString("/sources/common/dataship/columnDelimiter");
			if (columnDelimiterString == null || columnDelimiterString.isEmpty()) {
				m_columnDelimiter = "|";
			} else {
				m_columnDelimiter = columnDelimiterString.substring(0, 1);
			}
		}
		return m_columnDelimiter;
	}

	protected String getEscapeChar () {
		if (m_escapeChar == null) {
			String escapeCharString = NewConfig.getString("/sources/common/dataship/escapeChar");
			if (escapeCharString == null || escapeCharString.isEmpty()) {
				m_escapeChar = "\\";
			} else {
				m_escapeChar = escapeCharString.substring(0, 1);
			}
		}
		return m_escapeChar;
	}

	protected String getRowDelimiter() {
		if (m_rowDelimiter == null) {
			// Unlike the other two settings, the row delimiter is kept whole after unescaping, so
			// it may be longer than one character.
			String rowDelimiterString = NewConfig.getString("/sources/common/dataship/rowDelimiter");
			if (rowDelimiterString == null || rowDelimiterString.isEmpty()) {
				m_rowDelimiter = "\n";
			} else {
				m_rowDelimiter = StringUtil.unescape(rowDelimiterString);
			}
		}

		return m_rowDelimiter;
	}

	//===================
	//used INTERNALLY by the worker model
	//===================

	//  Runs keepWorking() on a pool thread under the creating thread's security context.
	private class CisProxyTransferWorker implements Runnable {
		private String m_targetTablePath;
		private SecurityContext m_sc;

		public CisProxyTransferWorker(String targetTablePath, SecurityContext sc) {
			m_targetTablePath = targetTablePath;
			m_sc = sc;
		}

		@Override
		public void run() {
			setSecurityContext();
			if (PerfTraceUtil.enabled) PerfTraceUtil.begin(m_targetTablePath);
			try {
				keepWorking();
			} finally {
				if (PerfTraceUtil.enabled) m_logger.info(PerfTraceUtil.dump());
				clearSecurityContext();
			}
		}

		private void setSecurityContext() {
			try {
					IdentityService.Provider.getInstance().setContext(m_sc);
					// The reference is dropped once installed on the pool thread.
					m_sc = null;
			} catch (Exception e) {
				m_logger.debug("Could not set security context of current thread.", e);
			}
		}

		private void clearSecurityContext() {
			try {
				IdentityService.Provider.getInstance().clearCurrentContext();
			} catch(Exception e) {
				m_logger.debug("Could not clear security context of current thread.", e);
			}
		}
	}

	private SecurityContext getSecurityContext() {
		SecurityContext sc = null;
		try {
			sc = IdentityService.Provider.getInstance().getCurrentContext();
		} catch (Exception e) {
			m_logger.debug("Could not get security context of current thread.", e);
		}
		return sc;
	}

	private boolean processWorkUnit(Object consumable) {
		//  Processes one work unit and passes its output on. Returns true when the
		//  transfer is finished, either normally or because of an error.
		if (PerfTraceUtil.enabled) PerfTraceUtil.enter(this, "processWorkUnit()");
		try {
			boolean doneWithDataTransfer = false;
			Object jobOutput = null;
			try {
				if (PerfTraceUtil.enabled) PerfTraceUtil.enter(this, "workOnConsumable()");
				try {
					jobOutput = workOnConsumable(consumable);
				} finally {
					if (PerfTraceUtil.enabled) PerfTraceUtil.exit();
				}
				//  output it to the next operator
				if (jobOutput != null && m_nextDFlowOperator != null) {
					m_nextDFlowOperator.addToQueue(jobOutput);
				}
			} catch(CisProxyTransferTaskException e) {
				doneWithDataTransfer = true;
				Throwable cause = e.getCause();
				Class causeClass = (cause != null) ? cause.getClass() : null;
				// A cause of exactly java.lang.Exception, as addToQueue throws on a task no longer
				// open, ends the transfer without recording an error. Any subclass of Exception is
				// logged and recorded.
				if (cause != null && !causeClass.equals(java.lang.Exception.class)) {
					m_logger.log(e);
					m_throwable = e;
				}	// else  = java.lang.Exception
			} catch(Throwable t) {
				doneWithDataTransfer = true;
				m_logger.log(t);
				m_throwable = new CisProxyTransferTaskException(t);
			}
			if (doneWithDataTransfer) done();

			return doneWithDataTransfer;
		} finally {
			if (PerfTraceUtil.enabled) PerfTraceUtil.exit();
		}
	}

	protected void recordWorkerExit( ) {
		//  the worker is exiting; let close() go on and propagate done to the next operator
		m_rwLock.writeLock().lock();
		try {
			// Set even after a cancel, since close() waits for CLOSEWAIT.
			m_status = StatusType.CLOSEWAIT;
			m_waitingCondition.signalAll();
		} finally {
			m_rwLock.writeLock().unlock();
		}
		if (m_nextDFlowOperator != null) {
			// done reaches the next operator after the lock is released.
			m_nextDFlowOperator.done();
		}
	}

	private WORKERMANDATE getWorkerMandate () {
		WORKERMANDATE myMandate = WORKERMANDATE.KEEPWORKING;
		m_rwLock.writeLock().lock();
		try {
			if (m_status == StatusType.OPEN) {
				myMandate = WORKERMANDATE.KEEPWORKING;
			} else 	if (m_status == StatusType.NOMOREDATA) {
				myMandate = WORKERMANDATE.EXITAFTERALLJOBS;
			} else {
				myMandate = WORKERMANDATE.EXITRIGHTAWAY;
			}
		} finally {
			m_rwLock.writeLock().unlock();
		}
		return myMandate;
	}

	private void keepWorking () {
		WORKERMANDATE myMandate = WORKERMANDATE.KEEPWORKING;
		while (true) {  //  * can not afford to hold on to a lock while working on one data move job
			Object workUnit;
			//  if there is a job, just do it, when there is not, check for mandate
			m_rwLock.writeLock().lock();
			try {
				workUnit = null;
				// Queued work is taken before the mandate is read, so under NOMOREDATA the queue
				// is drained first. Under CANCELPENDING the unit just polled is dropped.
				workUnit = m_workQueue.poll();
				myMandate = getWorkerMandate();

				while (myMandate == WORKERMANDATE.KEEPWORKING && workUnit == null) {
					//  Sleep till there is work or the work is done or stoped.
					try {
						// await releases the write lock so addToQueue, done and cancel can get in
						// and signal.
						m_waitingCondition.await();
					} catch (InterruptedException e) {
						//  should not happen, if happens can be ignored
					}
					workUnit = m_workQueue.poll();
					myMandate = getWorkerMandate();
				}
			} finally {
				m_rwLock.writeLock().unlock();
			}

			// Leaves only when the input has ended and the queue is empty; the leftover goes on,
			// and recordWorkerExit then passes done.
			if (myMandate == WORKERMANDATE.EXITAFTERALLJOBS && workUnit == null) {
				try {
					Object leftOverData = getLeftOverData();
					if (m_nextDFlowOperator != null && leftOverData != null) {
						//  left over data will go to next data flow operator
						m_nextDFlowOperator.addToQueue(leftOverData);
					}
				} catch (CisProxyTransferTaskException e1) {
					;  //  nothing to do about left over Data, can not work on it again, exit
				}
				break;
			}
			if (myMandate == WORKERMANDATE.EXITRIGHTAWAY) break;   //  the work may still be there, but no longer needed either.

			// True when the unit ended the transfer, normally or by error.
			if (processWorkUnit(workUnit) == true) break;
			//  TODO: Check the magnitude of work and if need more worker?
		}
		recordWorkerExit();
	}
}
