/*
 * Servlet filter that ties each request to the transaction of the caller's session and settles
 * that transaction when the request ends. allocTransaction puts the session's transaction context
 * into the thread's Transaction state. faultTransaction moves an auto-commit context to
 * auto-rollback when the chain throws, and deallocTransaction then commits or rolls back and
 * clears the thread state. The three static methods share only that thread state, so they must run
 * in that order on the same thread.
 */
package com.telrator.server.soa.deployment;

import com.telrator.common.thread.ThreadState;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionTlv;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.xml.html.HtmlConstants;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class TransactionFilter
            implements Filter, HtmlConstants
{
    public void destroy()
    {
    }

    public void init(FilterConfig filterConfig)
                throws ServletException
    {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
                throws IOException, ServletException
    {
        try {
            // With no session in the thread, allocTransaction sets nothing for this request.
            Session session = SessionTlv.getSessionInThread();

            allocTransaction(session);

            chain.doFilter(req, resp);
        }
        catch (IOException e) {
            faultTransaction(e);
            throw e;
        }
        catch (ServletException e) {
            faultTransaction(e);
            throw e;
        }
        catch (Throwable t) {
            faultTransaction(t);
            // Other throwables are wrapped because doFilter may only throw IOException and
            // ServletException as checked exceptions.
            throw new RuntimeException(t);
        }
        finally {
            // This runs after any faultTransaction call, so a failed request reaches this point
            // already in rollback mode.
            deallocTransaction();
        }
    }

    public static void allocTransaction(Session aSession)
    {
        // Make sure we have a session to use for these calls
        if (aSession != null)
            ThreadState.setState(ThreadState.StateType.Transaction, CisSessionHelper.getTransactionContext(aSession));
    }

    /**
     * Process an error during a request by marking the current transaction
     * of the thread for a rollback.
     * 
     * @param t The throwable instance indicating the error.
     */
    public static void faultTransaction(Throwable t)
    {
        final TransactionContext tcontext = (TransactionContext) ThreadState
                    .getState(ThreadState.StateType.Transaction);

        // mode 1 is switched to mode 2, which is rolled back on dealloc
        if (tcontext != null) {
            // Contexts in any other mode keep their mode, and deallocTransaction's checks decide
            // their outcome.
            if (tcontext.getMode() == TransactionContext.TXN_MODE_AUTO_COMMIT)
                tcontext.setMode(TransactionContext.TXN_MODE_AUTO_ROLLBACK);
        }
    }

    public static void deallocTransaction()
    {
        final TransactionContext tcontext = (TransactionContext) ThreadState
                    .getState(ThreadState.StateType.Transaction);

        // mode 1 commits, mode 2 rolls back
        try {
            // A context that is already finished is left alone, and in a mode other than the two
            // auto modes nothing is called.
            if (tcontext != null && !tcontext.isFinished()) {
                if (tcontext.getMode() == TransactionContext.TXN_MODE_AUTO_COMMIT)
                    tcontext.commit();
                else if (tcontext.getMode() == TransactionContext.TXN_MODE_AUTO_ROLLBACK)
                    tcontext.rollback();
            }
        }
        finally {
            // The state is cleared even when commit or rollback throws, so a reused thread does
            // not carry a stale context into its next request.
            ThreadState.setState(ThreadState.StateType.Transaction, null);
        }
    }
}
