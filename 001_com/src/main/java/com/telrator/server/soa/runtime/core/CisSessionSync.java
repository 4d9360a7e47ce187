/*
 * Serializes access to a session's resources with a fair read-write lock. initLocks registers a
 * listener that owns the lock, and readLock and writeLock find that listener again on every call
 * to lock or unlock. Callers pair a call with lock true and a later call with lock false on the
 * same thread. When the session's listener is not of the registering type, both methods return
 * false and touch no lock.
 */
package com.telrator.server.soa.runtime.core;

import com.telrator.server.session.Session;
import com.telrator.server.session.SessionEventListener;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This is a straightforward lock based way to serialize access to session resources.
 *
 */
public class CisSessionSync {
    /**
     * This listener only carries the lock along with the session; its closeSession returns false.
     */
    static class ReqSerializingSessionListener implements SessionEventListener {
        /**
         * Fair mode hands the lock to the longest-waiting thread.
         */
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

        public boolean closeSession(Session session) { return false; }
        public ReentrantReadWriteLock geLock() { return lock; }
    };

    public static void initLocks(Session session) {
        session.registerEventListener(new ReqSerializingSessionListener());
    }

    private static ReentrantReadWriteLock getRWLock(Session s) {
        SessionEventListener l = s.getListener();
        // Any other listener, or none, gives null, and callers then report false.
        if (l != null && l instanceof ReqSerializingSessionListener)
           return ((ReqSerializingSessionListener) l).geLock();
        return null;
    }

    public static boolean readLock(Session s, boolean lock) {
        ReentrantReadWriteLock rwl = null;
        try {
            rwl=getRWLock(s);
            if (rwl == null)
                return false;

            // Unlocking from a thread that does not hold the lock throws
            // IllegalMonitorStateException, as ReentrantReadWriteLock specifies.
            if (lock) rwl.readLock().lock();
            else rwl.readLock().unlock();
            return true;
        } finally {
            dumpLock("READ", lock, s, rwl);
        }
    }

    public static boolean writeLock(Session s, boolean lock) {
        ReentrantReadWriteLock rwl = null;
        try {
            rwl=getRWLock(s);
            if (rwl == null)
                return false;

            if (lock) rwl.writeLock().lock();
            else rwl.writeLock().unlock();
            return true;
        } finally {
            dumpLock("WRITE", lock, s, rwl);
        }
    }

    // debug hook, does nothing
    private static void dumpLock(String label, boolean ops, Session s, ReentrantReadWriteLock rwl) {
    }

    /**
     * Formats the lock counters for diagnostics; the queue length appears twice in the text.
     */
    private static String dumpRWL(ReentrantReadWriteLock rwl, String ops) {
        if (rwl != null)
            return ops + " [#R " + rwl.getReadLockCount() +
                            ", #Q " + rwl.getQueueLength() + ", #WH " + rwl.getWriteHoldCount() +
                            " ## " + rwl.getQueueLength() + " Fair=" + rwl.isFair() +
                   "]";
        return "[ ]";
    }
}
