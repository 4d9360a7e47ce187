/*
 * Rolls back the current transaction context when run, provided it is not already finished;
 * otherwise it records exception 1900012 in the unhandled-exception variable and leaves the
 * context untouched. Renders as the single statement ROLLBACK;.
 */
package com.telrator.server.script.steps;

import com.telrator.common.logging.Logger;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;

public class RollbackStep extends ScriptStep
{
    static Logger logger = Logger.getLogger(RollbackStep.class.getName());

    public void invoke(
        Request request,
        TransactionContext tcontext,
        ScriptVariables vars)
    {
        if (tcontext.isFinished())
        {
            vars.getUnhandledExceptionValue().newException(1900012); // not allowed to rollback without a transaction
            return;
        }
        if (logger.isDebug())
            logger.debug("Rolling back transaction " + tcontext);
        tcontext.rollback();
    }

    public void appendToBuf(StringBuffer buf, int level, boolean verbose)
    {
        buf.append("ROLLBACK;");
    }

}
