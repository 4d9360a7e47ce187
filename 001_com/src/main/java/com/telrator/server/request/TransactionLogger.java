/*
 * Records each transaction's progress as typed rows in the repository, and after an interruption
 * reads those rows back to undo work units that had finished commit. Begin and SQL events are held
 * in memory per transaction id and are written only when the next addEntry call for that
 * transaction flushes them ahead of its own row. Every write and delete runs only when flag 32 or
 * 64 is set on the context. compensateForInterrupt opens a session for each interrupted
 * transaction and hands it to compensateTransaction, which rebuilds work-unit state from the log
 * and compensates under a new context that reuses the same id. Transaction ids, work-unit ids and
 * row serials come from repository sequences created on first use.
 */
package com.telrator.server.request;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Sequence;
import com.telrator.server.repository.TransactionLogEntry;
import com.telrator.server.repository.User;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TransactionLogger {

	private static Logger logger = Logger.getLogger(TransactionLogger.class);

	/**
	 * Type codes stored in each log row; logTypeToString gives each one a label, and
	 * compensateTransaction acts on codes 12, 13, 15 and 20.
	 */
	public static final short TXN_BEGIN_LOG               = 1;
	public static final short TXN_BEGIN_INTERRUPT         = 2;
	public static final short TXN_EXECUTE_SQL             = 3;
	public static final short TXN_ADD_WORK_UNIT           = 4;
	public static final short TXN_BEGIN_COMMIT            = 5;
	public static final short TXN_END_COMMIT              = 6;
	public static final short TXN_FAIL_COMMIT             = 7;
	public static final short TXN_BEGIN_ROLLBACK          = 8;
	public static final short TXN_END_ROLLBACK            = 9;
	public static final short TXN_FAIL_ROLLBACK           = 10;
	public static final short TXN_SERVER_RESTART          = 11;
	public static final short TXN_BEGIN_WORK_UNIT_COMMIT  = 12;
	public static final short TXN_END_WORK_UNIT_COMMIT    = 13;
	public static final short TXN_WORK_UNIT_COMMIT_FAILURE = 14;
	public static final short TXN_WORK_UNIT_COMMIT_INDOUBT = 15;
	public static final short TXN_BEGIN_WORK_UNIT_ROLLBACK = 16;
	public static final short TXN_END_WORK_UNIT_ROLLBACK   = 17;
	public static final short TXN_WORK_UNIT_ROLLBACK_FAILURE = 18;
	public static final short TXN_BEGIN_WORK_UNIT_COMPENSATE = 19;
	public static final short TXN_END_WORK_UNIT_COMPENSATE   = 20;
	public static final short TXN_WORK_UNIT_COMPENSATE_FAILURE = 21;

	/**
	 * Passed as the block size, with a step of 1, whenever one of the three sequences below is
	 * fetched.
	 */
	private static final int BLOCK_SIZE = 100000;

	/**
	 * Stands in for a work unit whose begin-commit row has been seen but whose end row has not; a
	 * serialized byte array never equals this string.
	 */
	private static final String BEGIN_MARKER = "BEGIN_MARKER";

	/**
	 * Maps a transaction id (as a Long) to its unflushed DeferredEntry list; every access is
	 * synchronized on the map itself.
	 */
	private static HashMap deferredEntryMap = new HashMap<>();
	private static Sequence txnId = null;
	private static Sequence workUnitId = null;
	private static Sequence serial = null;

	/**
	 * A RuntimeException from one transaction is logged and the loop moves on. A user missing even
	 * after the fallback returns at once, so the remaining entries are left uncompensated.
	 */
	public static void compensateForInterrupt() {
		List entryList = RepositoryManager.Provider.getInstance().getRepository().getInterruptedTransactionLogEntries();

		// The id list is built only when debug logging is on, since building it walks the whole
		// list.
		if( logger.isDebug() ) {
			StringBuffer buf = new StringBuffer();
			if( entryList.size() > 0 ) {
				buf.append("Compensate interrupted transactions: ");
				Iterator entryListIt = entryList.iterator();
				while( entryListIt.hasNext() ) {
					TransactionLogEntry entry = (TransactionLogEntry)entryListIt.next();
					buf.append(entry.txnid);
					if( entryListIt.hasNext() ) {
						buf.append(", ");
					}
				}
			}
			else {
				buf.append("No interrupted transactions to compensate");
			}

			logger.debug(buf.toString());
		}

		// Get a repository connection
		if( entryList.size() > 0 ) {
			// One read-write connection serves the user lookups for every entry, and the finally
			// closes it, including after the early return.
			RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();

			try {
				Iterator entryListIt = entryList.iterator();
				while( entryListIt.hasNext() ) {
					TransactionLogEntry entry = (TransactionLogEntry)entryListIt.next();

					User user = repoConn.getUser(entry.userid);
					if( user == null ) {
						// Fall back to a built-in user id
						user = repoConn.getUser(-1974);
					}

					if( user == null ) {
						logger.log("Failed to get user (id=" + entry.userid + ") when compensating transaction");
						return;
					}

					// Get a session
					Session session = SessionManager.Provider.getInstance().startSession(user, 4, -1, "localhost", 0, null, null);

					// Drive compensate
					try {
						compensateTransaction(session, entry.txnid);
					}
					catch( RuntimeException ex ) {
						logger.log("Failed to compensate transaction '" + entry.txnid + "': " + ex);
					}
					finally {
						// Close session
						session.close(Session.REASON_CLOSED);
					}
				}
			}
			finally {
				if( repoConn != null ) {
					repoConn.close(false);
				}
			}
		}
	}

	/**
	 * Scans the transaction's log rows in the order the repository returns them. For example,
	 * begin(7), end(7), begin(9) leave {7 -> state bytes, 9 -> BEGIN_MARKER}: unit 7 is
	 * compensated and unit 9 is logged as in doubt. On a later run, the end-compensate row for 7
	 * and the in-doubt row for 9 remove both, so neither is handled twice.
	 */
	private static void compensateTransaction(Session session, long transId) {
		// Log compensate event
		ServerEvents.logTransactionCompensate(-1L, transId, "Compensate transaction '" + transId + "'", session.getId());

		// Throw all the work units in a tree map (for sorting guarantee)
		TreeMap compensateMap = new TreeMap();
		// The end-commit row carries no data, so the compensate state saved with the begin row is
		// kept here until the matching end row arrives.
		HashMap beginDataMap = new HashMap();

		List entries = RepositoryManager.Provider.getInstance().getRepository().getTransactionLogEntries(transId);

		Iterator entriesIt = entries.iterator();
		while( entriesIt.hasNext() ) {
			TransactionLogEntry entry = (TransactionLogEntry)entriesIt.next();
			switch( entry.type ) {
				// Add begin marker
				case TXN_BEGIN_WORK_UNIT_COMMIT:
					// The TreeMap makes compensation run in ascending work-unit id order, not in
					// log order.
					compensateMap.put(entry.workunitid, BEGIN_MARKER);
					beginDataMap.put(entry.workunitid, entry.data);
					break;
				// Add end marker
				case TXN_END_WORK_UNIT_COMMIT:
					// An end row with no earlier begin stores null. That unit still gets begin and
					// end compensate rows, but nothing is deserialized.
					compensateMap.put(entry.workunitid, beginDataMap.get(entry.workunitid));
					break;
				// Remove marker
				case TXN_WORK_UNIT_COMMIT_INDOUBT:
				case TXN_END_WORK_UNIT_COMPENSATE:
					compensateMap.remove(entry.workunitid);
					break;
				default:
					break;
			}
		}

		// Create a new transaction context using the same transid
		TransactionContext tcontext = new TransactionContext(session, TransactionContext.TXN_MODE_AUTO_COMMIT, 32, transId);

		// Register server restart
		serverRestart(tcontext);

		// Iterate through map to compensate
		Iterator iter = compensateMap.entrySet().iterator();
		// The context above was built with flag 32, so the restart, compensate and fail rows
		// written here pass the addEntry gate and land under the original transaction id.
		while( iter.hasNext() ) {
			Map.Entry entry = (Map.Entry)iter.next();
			long workUnitId = (Long)entry.getKey();
			Object value = entry.getValue();

			// The begin row exists but its end row does not, so whether the commit finished is
			// unknown and the unit is marked in doubt, not compensated.
			if( BEGIN_MARKER.equals(value) ) {
				// Mark begin but end missing as work unit in doubt
				workUnitCommitInDoubt(tcontext, workUnitId);
			}
			else {
				// Log compensate event
				ServerEvents.logTransactionCompensate(-1L, tcontext.getId(), "Compensate work unit - transId=" + tcontext.getId() + ", workUnitId=" + workUnitId, session.getId());

				// Log begin compensate event
				beginWorkUnitCompensate(tcontext, workUnitId);

				// Attempt compensate
				try {
					// Any Throwable from deserializing, from the cast or from compensate is
					// recorded as a failure row plus a fail event. The end-compensate row is still
					// written, so the unit is not retried later.
					byte[] data = (byte[])entry.getValue();
					if( data != null ) {
						TransactionWorkUnit workUnit = (TransactionWorkUnit)(new ObjectInputStream(new ByteArrayInputStream(data))).readObject();
						workUnit.compensate(tcontext);
					}
				}
				catch( Throwable t ) {
					// Log failure event
					workUnitCompensateFailure(tcontext, workUnitId, t);

					// Log fail event
					ServerEvents.logTransactionFail(-1L, transId, "Compensate exception for work unit '" + workUnitId + "' in transaction '" + transId + "'", t, session.getId());
				}

				// Log end compensate event
				endWorkUnitCompensate(tcontext, workUnitId);
			}
		}

		// Register failure (error on compensate may require DBA intervention)
		failCommit(tcontext);

		// End transaction
		tcontext.commit();
	}

	/**
	 * The first call fetches the sequence from the repository and later calls reuse it;
	 * nextWorkUnitId and nextSerial work the same way with their own sequence names.
	 */
	public static long nextTransId() {
		if( txnId == null ) {
			Repository repo = RepositoryManager.Provider.getInstance().getRepository();
			txnId = repo.getSequence("transaction.id", TransactionLogger.BLOCK_SIZE, 1);
		}

		return txnId.getNextValue();
	}

	public static long nextWorkUnitId() {
		if( workUnitId == null ) {
			Repository repo = RepositoryManager.Provider.getInstance().getRepository();
			workUnitId = repo.getSequence("transaction.workunitid", TransactionLogger.BLOCK_SIZE, 1);
		}

		return workUnitId.getNextValue();
	}

	public static long nextSerial() {
		if( serial == null ) {
			Repository repo = RepositoryManager.Provider.getInstance().getRepository();
			serial = repo.getSequence("transaction.serial", TransactionLogger.BLOCK_SIZE, 1);
		}

		return serial.getNextValue();
	}


	/**
	 * Flag 64 selects the interrupt begin type over the manual one. The row is only deferred, so a
	 * transaction that never reaches addEntry writes nothing.
	 */
	public static void beginTransaction(TransactionContext tcontext) {
		deferEntry(tcontext, new DeferredEntry(isSet(tcontext.getFlags(), 64) ? TXN_BEGIN_INTERRUPT : TXN_BEGIN_LOG, null));
	}

	public static void executeSql(TransactionContext tcontext, String sql) {
		deferEntry(tcontext, new DeferredEntry(TXN_EXECUTE_SQL, sql));
	}

 	/**
 	 * The SQL is stored in the platform default charset; null SQL stores null data.
 	 */
 	public static void addWorkUnit(TransactionContext tcontext, long workUnitId, String sql) {
		addEntry(tcontext, TXN_ADD_WORK_UNIT, workUnitId, (sql == null) ? null : sql.getBytes());
	}

	public static void beginCommit(TransactionContext tcontext) {
		addEntry(tcontext, TXN_BEGIN_COMMIT, -1, null);
	}

	/**
	 * No end-commit row is written: every persisted row for the transaction is deleted instead.
	 * Deferred entries stay in the map until clearTransactionEntries removes them.
	 */
	public static void endCommit(TransactionContext tcontext) {
		deleteEntries(tcontext);
	}

	public static void failCommit(TransactionContext tcontext) {
		addEntry(tcontext, TXN_FAIL_COMMIT, -1, null);
	}

	public static void beginRollback(TransactionContext tcontext) {
		addEntry(tcontext, TXN_BEGIN_ROLLBACK, -1, null);
	}

	/**
	 * Like endCommit, this deletes the transaction's persisted rows and writes no end-rollback
	 * row.
	 */
	public static void endRollback(TransactionContext tcontext) {
		deleteEntries(tcontext);
	}

	public static void failRollback(TransactionContext tcontext) {
		addEntry(tcontext, TXN_FAIL_ROLLBACK, -1, null);
	}

	/**
	 * Drops any unflushed deferred entries without writing them, whatever the flags are.
	 */
	public static void clearTransactionEntries(TransactionContext tcontext) {
		synchronized( deferredEntryMap ) {
			deferredEntryMap.remove(new Long(tcontext.getId()));
		}
	}

	public static void serverRestart(TransactionContext tcontext) {
		addEntry(tcontext, TXN_SERVER_RESTART, -1, null);
	}

	/**
	 * The compensate state is serialized now so compensateTransaction can rebuild it after a
	 * restart; a null state is stored as null data.
	 */
	public static void beginWorkUnitCommit(TransactionContext tcontext, long workUnitId, Serializable compensateState) {
		addEntry(tcontext, TXN_BEGIN_WORK_UNIT_COMMIT, workUnitId, serializeObject(compensateState));
	}

	public static void endWorkUnitCommit(TransactionContext tcontext, long workUnitId) {
		addEntry(tcontext, TXN_END_WORK_UNIT_COMMIT, workUnitId, null);
	}

	public static void workUnitCommitFailure(TransactionContext tcontext, long workUnitId, Throwable t) {
		// The full stack trace is stored as the row data in the platform default charset; the two
		// other failure methods below do the same.
		addEntry(tcontext, TXN_WORK_UNIT_COMMIT_FAILURE, workUnitId, getStackTrace(t).getBytes());
	}

	public static void workUnitCommitInDoubt(TransactionContext tcontext, long workUnitId) {
		addEntry(tcontext, TXN_WORK_UNIT_COMMIT_INDOUBT, workUnitId, null);
	}

	public static void beginWorkUnitRollback(TransactionContext tcontext, long workUnitId) {
		addEntry(tcontext, TXN_BEGIN_WORK_UNIT_ROLLBACK, workUnitId, null);
	}

	public static void endWorkUnitRollback(TransactionContext tcontext, long workUnitId) {
		addEntry(tcontext, TXN_END_WORK_UNIT_ROLLBACK, workUnitId, null);
	}

	public static void workUnitRollbackFailure(TransactionContext tcontext, long workUnitId, Throwable t) {
		addEntry(tcontext, TXN_WORK_UNIT_ROLLBACK_FAILURE, workUnitId, getStackTrace(t).getBytes());
	}

	public static void beginWorkUnitCompensate(TransactionContext tcontext, long workUnitId) {
		addEntry(tcontext, TXN_BEGIN_WORK_UNIT_COMPENSATE, workUnitId, null);
	}

	public static void endWorkUnitCompensate(TransactionContext tcontext, long workUnitId) {
		addEntry(tcontext, TXN_END_WORK_UNIT_COMPENSATE, workUnitId, null);
	}

	public static void workUnitCompensateFailure(TransactionContext tcontext, long workUnitId, Throwable t) {
		addEntry(tcontext, TXN_WORK_UNIT_COMPENSATE_FAILURE, workUnitId, getStackTrace(t).getBytes());
	}


	private static String getStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Returns null for null input. An IOException, for example from a field that cannot be
	 * serialized, is rethrown wrapped in a CompositeRuntimeException.
	 */
	private static byte[] serializeObject(Serializable obj) {
		byte[] data = null;

		if( obj != null ) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				(new ObjectOutputStream(bytes)).writeObject(obj);
			}
			catch( IOException ex ) {
				throw new CompositeRuntimeException(ex);
			}
			data = bytes.toByteArray();
		}

		return data;
	}

	/**
	 * Example: flags 96 with flag 32 gives 96 & 32 = 32, so true; flags 64 with flag 32 gives 0,
	 * so false.
	 */
	private static boolean isSet(final int flags, final int flag) {
		return ((flags & flag) != 0);
	}

	/**
	 * Deferred rows are drawn from the sequence before this row, so their serials sort ahead of
	 * it, and all rows go to the repository in a single insert call. Transaction-level rows pass
	 * -1 as the work-unit id.
	 */
	private static void addEntry(TransactionContext tcontext, short type, long workUnitId, byte[] data) {
		// Return early unless one of the logging flags (32, 64) is set
		int flags = tcontext.getFlags();
		if( !isSet(flags, 32) && !isSet(flags, 64) ) {
			return;
		}

		// List to put all the entries into
		ArrayList logEntries = new ArrayList();

		addDeferredEntries(tcontext, logEntries);

		// Add the new entry after the deferred ones
		TransactionLogEntry entry = new TransactionLogEntry(
			type,
			nextSerial(),
			System.currentTimeMillis(),
			tcontext.getId(),
			tcontext.getSession().getUserId(),
			new Long(workUnitId),
			data
		);
		logEntries.add(entry);

		// Insert logEntries into persistence layer
        RepositoryManager.Provider.getInstance().getRepository().insertTransactionLogEntries(logEntries);
	}

	/**
	 * A list is created for the id on its first deferred entry; later entries are appended in call
	 * order.
	 */
	private static void deferEntry(TransactionContext tcontext, DeferredEntry entry) {
		// Only defer if one of the logging flags (32, 64) is set
		if( !isSet(tcontext.getFlags(), 32) && !isSet(tcontext.getFlags(), 64) ) {
			return;
		}

		Long key = new Long(tcontext.getId());
		synchronized( deferredEntryMap ) {
			ArrayList deferredEntryList = (ArrayList)deferredEntryMap.get(key);
			if( deferredEntryList == null ) {
				deferredEntryList = new java.util.ArrayList();
				deferredEntryMap.put(key, deferredEntryList);
			}
			deferredEntryList.add(entry);
		}
	}

	/**
	 * The list is removed from the map under the lock, so two threads flushing at once cannot both
	 * write the same entries. The flag check inside the loop repeats the one made in addEntry.
	 */
	private static void addDeferredEntries(TransactionContext tcontext, List logEntries) {
		long transId = tcontext.getId();
		int flags = tcontext.getFlags();

		Long key = new Long(transId);
		ArrayList deferredEntries;
		synchronized( deferredEntryMap ) {
			deferredEntries = (ArrayList)deferredEntryMap.remove(key);
		}

		if( deferredEntries != null ) {
			for( int i = 0; i < deferredEntries.size(); i++ ) {
				DeferredEntry deferredEntry = (DeferredEntry)deferredEntries.get(i);

				switch( deferredEntry.getType() ) {
					case TXN_BEGIN_LOG:
					case TXN_BEGIN_INTERRUPT:
					case TXN_EXECUTE_SQL:
						if( isSet(flags, 32) || isSet(flags, 64) ) {
							// Deferred rows carry a null work-unit id, and their timestamp and
							// serial are taken at flush time, not when the event was deferred.
							TransactionLogEntry logEntry = new TransactionLogEntry(
								deferredEntry.getType(),
								nextSerial(),
								System.currentTimeMillis(),
								tcontext.getId(),
								tcontext.getSession().getUserId(),
								null,
								(deferredEntry.getSql() != null) ? deferredEntry.getSql().getBytes() : null
							);

							logEntries.add(logEntry);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Holds a deferred row's type and optional SQL until addDeferredEntries turns it into a
	 * TransactionLogEntry.
	 */
	static class DeferredEntry {
		private short type;
		private String sql;

		public DeferredEntry(short type, String sql) {
			this.type = type;
			this.sql = sql;
		}

		public short getType() {
			return type;
		}

		public String getSql() {
			return sql;
		}
	}

	/**
	 * Deletes everything stored for the transaction id with one repository call, but only when a
	 * logging flag is set.
	 */
	private static void deleteEntries(TransactionContext tcontext) {
		// Return early unless one of the logging flags (32, 64) is set
		int flags = tcontext.getFlags();
		if( !isSet(flags, 32) && !isSet(flags, 64) ) {
			return;
		}

		RepositoryManager.Provider.getInstance().getRepository().deleteTransaction(tcontext.getId());
	}

	/**
	 * Codes outside 1 to 21 return "Unknown type".
	 */
	public static String logTypeToString(short type) {
		String s;

		switch( type ) {
			case TXN_BEGIN_LOG:
				s = "Begin transaction (manual)";
				break;
			case TXN_BEGIN_INTERRUPT:
				s = "Begin transaction (auto)";
				break;
			case TXN_EXECUTE_SQL:
				s = "Execute SQL";
				break;
			case TXN_ADD_WORK_UNIT:
				s = "Add work unit";
				break;
			case TXN_BEGIN_COMMIT:
				s = "Begin commit";
				break;
			case TXN_END_COMMIT:
				s = "End commit";
				break;
			case TXN_FAIL_COMMIT:
				s = "Fail commit";
				break;
			case TXN_BEGIN_ROLLBACK:
				s = "Begin rollback";
				break;
			case TXN_END_ROLLBACK:
				s = "End rollback";
				break;
			case TXN_FAIL_ROLLBACK:
				s = "Fail rollback";
				break;
			case TXN_SERVER_RESTART:
				s = "Server restart";
				break;
			case TXN_BEGIN_WORK_UNIT_COMMIT:
				s = "Begin work unit commit";
				break;
			case TXN_END_WORK_UNIT_COMMIT:
				s = "End work unit commit";
				break;
			case TXN_WORK_UNIT_COMMIT_FAILURE:
				s = "Work unit commit failure";
				break;
			case TXN_WORK_UNIT_COMMIT_INDOUBT:
				s = "Work unit commit in doubt";
				break;
			case TXN_BEGIN_WORK_UNIT_ROLLBACK:
				s = "Begin work unit rollback";
				break;
			case TXN_END_WORK_UNIT_ROLLBACK:
				s = "End work unit rollback";
				break;
			case TXN_WORK_UNIT_ROLLBACK_FAILURE:
				s = "Work unit rollback failure";
				break;
			case TXN_BEGIN_WORK_UNIT_COMPENSATE:
				s = "Being work unit compensate";
				break;
			case TXN_END_WORK_UNIT_COMPENSATE:
				s = "End work unit compensate";
				break;
			case TXN_WORK_UNIT_COMPENSATE_FAILURE:
				s = "Work unit compensate failure";
				break;
			default:
				s = "Unknown type";
				break;
		}

		return s;
	}

}
