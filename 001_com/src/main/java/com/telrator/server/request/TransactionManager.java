package com.telrator.server.request;

import com.telrator.common.config.ConfigValue;
import com.telrator.common.logging.Logger;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.session.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks open transactions, keeps a bounded queue of ended ones for listing, and holds running
 * counts.
 */
public final class TransactionManager {

	private static final Logger logger = Logger.getLogger(TransactionManager.class);

    /**
     * Used as a concurrent set: each context maps to itself.
     */
    private static final ConcurrentHashMap<TransactionContext, TransactionContext> transactions = new ConcurrentHashMap<>();

	private static final AtomicInteger numTransactions = new AtomicInteger(0);
	private static final AtomicInteger numClosedTransactions = new AtomicInteger(0);
	private static final AtomicInteger numRolledBackTransactions = new AtomicInteger(0);
	private static final AtomicInteger numFailedCommitTransactions = new AtomicInteger(0);

	private static final ConfigValue purgePeriod  = ConfigValue.get("/server/processing/transactions/transactionPurgePeriod");
	private static final ConfigValue purgeSize    = ConfigValue.get("/server/processing/transactions/maxTransactionsTracked");

	/**
	 * ArrayBlockingQueue rejects a capacity below 1, so a size of zero or less becomes 1. Capacity
	 * is fixed when the class loads; later changes to maxTransactionsTracked do not resize it.
	 */
	private static final Queue<TransactionContext> deadTransactions = new ArrayBlockingQueue<>(purgeSize.getInteger()<1?1:purgeSize.getInteger());

	public static TransactionContext createTransaction(Session session, int mode, int flags) {
	    // The default connection is read-only and is owned by the new context.
	    return createTransaction(session, mode, flags, RepositoryManager.Provider.getInstance()
                .getReadOnlyConnection());
	}

    public static TransactionContext createTransaction(Session session, int mode, int flags, RepositoryConnection repoConn) {
        return createTransaction(session, mode, flags, repoConn, true);
    }

    public static TransactionContext createTransaction(Session session, int mode, int flags, RepositoryConnection repoConn, boolean isRepositoryConnectionOwner ) {
        TransactionContext tcontext = new TransactionContext(session, mode, flags, -1, repoConn, isRepositoryConnectionOwner);
        transactions.put(tcontext, tcontext);
        numTransactions.getAndIncrement();
        session.incrementTransactionCount();

        if( logger.isDebug() ) {
            logger.debug("Transaction created: " + tcontext.getId() + " (" + transactions.size() + " are now open)");
        }
        return tcontext;
    }

    public static void removeTransaction(TransactionContext tcontext) {
        transactions.remove(tcontext);

        // With maxTransactionsTracked at zero or below, ended transactions are not kept.
        if( TransactionManager.purgeSize.getInteger() > 0 ) {
            purgeOldDeadTransactions();

            // If the queue is full, drop the oldest entries until the new one fits
            while( !deadTransactions.offer(tcontext) ) {
                // This is a loop rather than one poll because other threads may refill the queue
                // between the poll and the next offer.
                deadTransactions.poll();
            }
        }
    }

    /** Get a snapshot of all active transactions
     *
     */
    public static List<TransactionContext> getActiveTransactions() {
        return new ArrayList<>(transactions.values());
    }

    /** Get a snapshot of all transactions tracked. List will contain all
     * active and dead transactions being tracked.
     *
     * @return a list of all transactions.
     */
    public static List<TransactionContext> getAllTransactions() {
        List<TransactionContext> all = new ArrayList<>(transactions.values());
        all.addAll(deadTransactions);
        return all;
    }

    /** Get a collections of all active transactions associated with the
     * given session.
     *
     * @param session session to check against.
     * @return a list containing all matching transactions.
     */
    public static List<TransactionContext> getActiveTransactionsBySession(Session session) {
        ArrayList<TransactionContext> list = new ArrayList<>();
        for( TransactionContext tc : transactions.values() ) {
            // Matches by object identity, while getNumActiveTransactionsBySession matches by
            // session id.
            if( tc.getSession() == session ) {
                list.add(tc);
            }
        }
        return list;
    }

    /** Get the number of open transactions
     *
     * @return number open
     */
    public static int getNumActiveTransactions() {
        return transactions.size();
    }

    /** Get the number of open transactions per session.
     *
     * @param sessionId session ID.
     * @return number open for given session.
     */
    public static int getNumActiveTransactionsBySession(long sessionId) {
        int count = 0;
        for( TransactionContext tcontext : transactions.values() ) {
            if( tcontext.getSession().getId() == sessionId ) {
                count++;
            }
        }
        return count;
    }

	public static int getNumTransactions() {
		return numTransactions.get();
	}

	public static int getNumRolledBackTransactions() {
		return numRolledBackTransactions.get();
	}

	static void incrNumRolledBackTransactions() {
		numRolledBackTransactions.getAndIncrement();
	}

	public static int getNumFailedCommitTransactions() {
		return numFailedCommitTransactions.get();
	}

	static void incrNumFailedCommitTransactions() {
		numFailedCommitTransactions.getAndIncrement();
	}

	public static void purgeAllDeadTransactions() {
	    deadTransactions.clear();
	}

    /**
     * Purge dead transaction older than N minutes.
     */
    public static void purgeOldDeadTransactions() {
	    // Only every 20th call scans the queue. The counter also ticks on calls that return here.
	    if (numClosedTransactions.incrementAndGet() % 20 != 0) {
	        return;
	    }

	    // Purge dead transactions that are older than N minutes (defined by our purge period)
	    long deadPurgeInterval = purgePeriod.getInteger() * 60000L;
	    long trimTime = System.currentTimeMillis() - deadPurgeInterval;

        TransactionContext tx;
	    // Stops at the first entry still inside the window. Entries sit in the order they were
	    // removed, so later ones are taken to be no older.
	    while( (tx = deadTransactions.peek()) != null ) {
	        if( tx.getEndTime() < trimTime ) {
	            deadTransactions.poll();
	        }
	        else {
	            break;
	        }
	    }
	}

}
