package com.telrator.server.repository;

import com.telrator.common.logging.Logger;
import com.telrator.data.TableCursor;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;

/**
 * This represents a system query, which allows the logical ability
 * to execute SQL queries against the system tables as a specific
 * user, without having to propagate user information.
 * <p/>
 * Note that instances of this class must be closed by the thread
 * using this class, preferably by using the <code>finally</code>
 * clause in your <code>try/catch</code> logic.
 */
public class SystemQuery {

    static Logger logger = Logger.getLogger( SystemQuery.class.getName() );

    private Session session;
    private TransactionContext tcontext;
    private String sql;
    private SqlRequest request;
    private boolean commitOnClose;
    private boolean cancelled;
    private boolean closed;

    /**
     * Creates a new SystemQuery in the context of the system user.
     * The caller of this method must call the {@link #close()}
     * method to release internal resources, and to commit all
     * changes.
     * <p/>
     * <b>Note:</b> It is recommended that the {@link #close()} method be
     * called inside a <code>finally</code> block.
     */
    public SystemQuery() {
        // This instance uses the shared system session without a user login.
        this.session = getSystemSession();
        this.commitOnClose = true;
        // This constructor owns the transaction, so close commits it and error rolls it back.
        this.tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
    }

    /**
     * Creates a new SystemQuery in the context of the user
     * defined by the given id. The caller of this method must
     * call the {@link #close()} method to release internal
     * resources, and to commit all changes.
     * <p/>
     * <b>Note:</b> It is recommended that the {@link #close()} method be
     * called inside a <code>finally</code> block.
     * @param userId The user id to use as the context for this system query.
     */
    public SystemQuery(int userId) {
        this.session = startUserSession(userId);
        if (this.session == null) {
            // startUserSession returns null for an unknown user id, and this is reported here
            // rather than failing later on a null session.
            throw new IllegalArgumentException("User id \"" + userId + "\" does not exist");
        }
        this.commitOnClose = true;
        this.tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
    }

    /**
     * Creates a SystemQuery in the context of the given transaction
     * context. Note we do not create a new session or transaction
     * in this class, since the session and transaction are already
     * known. Therefore, this class will not commit any changes,
     * nor will it obtain a new session or transaction. The
     * {@link #close()} method <b>will not</b> commit any changes,
     * and will not close a session.
     * <p/>
     * <b>Note:</b> It is recommended that the {@link #close()} method be
     * called inside a <code>finally</code> block.
     * @param tcontext The transaction context to use for this system query.
     */
    public SystemQuery(TransactionContext tcontext) {
        if (tcontext == null) {
            throw new NullPointerException();
        }
        // The session stays null in this mode, so close and error leave both the caller's
        // transaction and the caller's session untouched.
        this.commitOnClose = false;
        this.tcontext = tcontext;
    }

    /**
     * Gets the transaction context of this system query, in case
     * you need to perform other operations before using the result
     * of the query on a system table.
     * @return The system query transaction context.
     */
    public TransactionContext getTransactionContext() {
        return tcontext;
    }

    /**
     * Executes the given SQL query with the current transaction
     * context, which is done in the context of the user who
     * created this instance.
     * After this method is returned, the SQL will have been
     * executed but all rows may not have been sent to the
     * caller.
     * @param sql The SQL to execute with the transaction context.
     * @return The TableCursor representing the results put in a raw cursor.
     */
    public TableCursor executeQuery(String sql) {
        newRequest(sql);
        return request.getResultCursor();
    }

    /**
     * Executes the given SQL update with the current transaction
     * context, which is done in the context of the user who
     * created this instance.
     * @param sql The SQL to execute with the transaction context.
     * @return The number of rows affected.
     */
    public int executeUpdate(String sql) {
        newRequest(sql);
        return request.getNumRowsAffected();
    }

    private void newRequest(String sql) {
        if (request != null && !request.isClosed()) {
            // A request that is still open is closed before it is replaced, so a cursor from an
            // earlier executeQuery cannot be read after the instance is reused.
            request.close(Request.REQUEST_STATUS_SUCCESS); //Do not allow access to the result if this request is reused.
        }
        this.sql = sql;
        RequestManager requestManager = RequestManager.Provider.getInstance();
        request = requestManager.createSqlRequest(tcontext, sql);
        // The request is executed before it is returned, so executeQuery and executeUpdate only
        // return once the SQL has run.
        request.execute();
    }

    /**
     * Marks this query as cancelled.
     */
    public void cancel() {
        // Only the flag is set. A request that is already running is not stopped here.
        cancelled = true;
    }

    /**
     * Returns true iff this query has been cancelled
     * by a call to the {@link #cancel()} method.
     * @return true iff this query has been cancelled.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Closes this SystemQuery. This will do the following:
     * <ol>
     * <li>Closes the SQL request that was used to execute the SQL.</li>
     * <li>Commits the current transaction, if this query owns it.</li>
     * <li>Closes the session attached for the user for this context.</li>
     * </ol>
     * Note that this method should be called from a <code>finally</code>
     * block in a <code>try/catch</code> logic.
     */
    public void close() {
        if (closed) {return;}
        // The flag is set before any cleanup, so a second close or error call does nothing, even
        // when a cleanup step below threw.
        closed = true;

        if (request != null) {
            // Each step has its own catch, so a failure is logged and the later steps still run.
            // For example, a failed commit still lets the session be closed.
            try {
                request.close(Request.REQUEST_STATUS_SUCCESS);
            } catch(Throwable t) {
                logger.log( t );
            }
        }
        if (commitOnClose) {
            try {
                tcontext.commit();
            } catch(Throwable t) {
                logger.log( t );
            }
        }
        if (session != null) {
            try {
                session.close(Session.REASON_CLOSED);
            } catch(Throwable t) {
                logger.log( t );
            }
        }
    }

    /**
     * Closes this SystemQuery in an error condition. This will do the following:
     * <ol>
     * <li>Closes the SQL request that was used to execute the SQL.</li>
     * <li>Rolls back the current transaction, if this query owns it.</li>
     * <li>Closes the session attached for the user for this context.</li>
     * </ol>
     * Note that this method should be called from a <code>catch</code> block.
     * @param err The error that caused the error condition. Could be null.
     */
    public void error(Throwable err) {
        if (closed) {return;}
        // As in close, the flag is set first, so this instance is torn down only once. The err
        // argument is not used.
        closed = true;

        if (request != null) {
            try {
                request.close(Request.REQUEST_STATUS_FAILED);
            } catch(Throwable t) {
                logger.log( t );
            }
        }
        if (commitOnClose) {
            try {
                // The rollback happens only when this instance created the transaction. A
                // transaction passed in by a caller is left for the caller to end.
                tcontext.rollback();
            } catch(Throwable t) {
                logger.log( t );
            }
        }
        if (session != null) {
            try {
                session.close(Session.REASON_TERMINATED);
            } catch(Throwable t) {
                logger.log( t );
            }
        }
    }

    private static Session getSystemSession() {
        SessionManager sessionManager = SessionManager.Provider.getInstance();
        return sessionManager.getSystemSession();
    }

    private static Session startUserSession(int userId) {
        RepositoryManager repoManager = RepositoryManager.Provider.getInstance();
        RepositoryConnection repoConn = repoManager.getRepository().getConnection(true);
        User user = repoConn.getUser(userId);
        Session session = null;
        if (user != null) {
            SessionManager sessionManager = SessionManager.Provider.getInstance();
            // The session is started only for an existing user. Otherwise null is returned to the
            // constructor.
            session = sessionManager.startSession(user, 5, -1, "localhost", -1, null, null, null, null, null);
        }
        // The repository connection is closed whether or not the user was found.
        repoConn.close(true);
        return session;
    }
}
