/*
 * Holds one client session's fixed settings and its current transaction context. The context is
 * created lazily in auto-commit mode with the session's transaction flags. commit and rollback
 * detach it under the lock and finish it outside the lock, so the next getTransactionContext call
 * starts a new one.
 */
package com.telrator.server.dbchannel;

import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.session.Session;

import java.util.Locale;

public class CsSession {
    private final String sessionId;
    private final Session serverSession;
    private int dataSourceIdSansTestMode;
    private boolean perfTraceEnabled;
    private String testMode;
    private int txnFlags;
    private Locale locale;
    /**
     * Null until first requested, and null again after each commit or rollback.
     */
    private volatile TransactionContext tcontext;
    private boolean registerOutputCursors;

    CsSession(String sessionId, Session serverSession,
            int dataSourceIdSansTestMode, boolean perfTraceEnabled,
            String testMode, int txnFlags, Locale locale,
            boolean registerOutputCursors) {
        this.sessionId = sessionId;
        this.serverSession = serverSession;
        this.dataSourceIdSansTestMode = dataSourceIdSansTestMode;
        this.perfTraceEnabled = perfTraceEnabled;
        this.testMode = testMode;
        this.txnFlags = txnFlags;
        this.locale = locale;
        this.registerOutputCursors = registerOutputCursors;
    }

    String getSessionId() {
        return sessionId;
    }

    Session getServerSession() {
        return serverSession;
    }

    public int getDataSourceIdSansTestMode() {
        return dataSourceIdSansTestMode;
    }

    public void setCredential(String dbPath, String userName, String password) {
        serverSession.setCredential(dbPath, userName, password);
    }
    
    public void clearAllCredentials() {
        serverSession.clearAllCredentials();
    }

    public boolean isPerfTraceEnabled() {
        return perfTraceEnabled;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getTestMode() {
        return testMode;
    }

    public boolean getRegisterOutputCursors() {
        return registerOutputCursors;
    }

    /**
     * Synchronized so that concurrent callers share one newly created context.
     */
    public synchronized TransactionContext getTransactionContext() {
        if (tcontext == null) {
            tcontext = TransactionManager.createTransaction(serverSession,
                TransactionContext.TXN_MODE_AUTO_COMMIT, txnFlags);
        }
        return tcontext;
    }

    /**
     * Does nothing when no context exists; the commit itself runs without holding the session
     * lock.
     */
    public void commit() {
        TransactionContext tc;
        synchronized (this) {
            tc = tcontext;
            tcontext = null;
        }
        if (tc != null) {
            tc.commit();
        }
    }

    /**
     * Same detach-then-act order as commit; a second call finds no context and returns.
     */
    public void rollback() {
        TransactionContext tc;
        synchronized (this) {
            tc = tcontext;
            tcontext = null;
        }
        if (tc != null) {
            tc.rollback();
        }
    }

}
