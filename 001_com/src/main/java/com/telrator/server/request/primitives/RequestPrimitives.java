/*
 * Static helpers for the cleanup and cancellation steps of request handling. rollbackUnfinished
 * and failUnclosed act only when their target is non-null and still open. They catch any Throwable
 * from the cleanup call and only log a warning with its stack trace when a logger is given, so
 * they can be called from error paths without throwing. testCancelled and isCancelled treat the
 * same two status codes, 11 and 8, as cancelled.
 */
package com.telrator.server.request.primitives;

import com.telrator.common.StackTraceUtil;
import com.telrator.common.format.FormatPrimitives;
import com.telrator.common.logging.Logger;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

public class RequestPrimitives {

    private RequestPrimitives() {}

    public static void rollbackUnfinished(TransactionContext transactionContext, String rollbackContext, Logger logger) {
        if (transactionContext != null && !transactionContext.isFinished()) {
            try {
                transactionContext.rollback();
            } catch (Throwable t) {
                if (logger != null)
                    logger.warn("Failed to rollback transaction" + (rollbackContext == null ? "" : (" " + rollbackContext))
                            + ". Cause: " + FormatPrimitives.LS + StackTraceUtil.getExceptionStackTrace(t));
            }
        }
    }
    public static void failUnclosed(Request request, String requestContext, Logger logger) {
        if (request != null && !request.isClosed()) {
            try {
                request.close(Request.REQUEST_STATUS_FAILED);
            } catch (Throwable t) {
                if (logger != null)
                    logger.warn("Failed to mark as failed request " + (requestContext == null ? "" : (" " + requestContext))
                            + ". Cause: " + FormatPrimitives.LS + StackTraceUtil.getExceptionStackTrace(t));
            }
        }
    }

    /**
     * Throws whenever the status is 11 or 8 and returns normally otherwise. The finally block runs
     * before the exception leaves: for status 11 it first closes the request as terminated, while
     * status 8 leaves the request as it is. A failure to close is only logged, so the cancellation
     * exception still propagates to the caller.
     */
    public static void testCancelled(Request request, String requestContext, Logger logger) throws Exception {
        if (request == null)
            return;
        int status = request.getStatus();
        if (status != 11 && status != 8)
            return;
        try {
            throw new Exception("Request" + (requestContext == null ? "" : (" " + requestContext)) + " has been cancelled.");
        } finally {
            if (status == 11) {
                try {
                    request.close(Request.REQUEST_STATUS_TERMINATED);
                } catch (Throwable t) {
                    if (logger != null)
                        logger.warn("Failed to terminate request " + (requestContext == null ? "" : (" " + requestContext))
                                + ". Cause: " + FormatPrimitives.LS + StackTraceUtil.getExceptionStackTrace(t));
                }
            }
        }
    }

    public static boolean isCancelled(Request request) {
        if (request == null)
            return false;
        int status = request.getStatus();
        return status == 11 || status == 8;
    }

}
