/*
 * Commits the current transaction context as a script step, rendered as COMMIT;. A finished
 * transaction is not committed; instead exception 1900012 is recorded on the unhandled-exception
 * value and the step returns.
 */
package com.telrator.server.script.steps;

import com.telrator.common.logging.Logger;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;

public class CommitStep extends ScriptStep {

    static Logger logger = Logger.getLogger( CommitStep.class.getName() );

    @Override
    public void invoke(Request request, TransactionContext tcontext, ScriptVariables vars) {
        if (tcontext.isFinished()) {
            vars.getUnhandledExceptionValue().newException(1900012);
            return;
        }

        if (CommitStep.logger.isDebug()) {
            CommitStep.logger.debug("Committing transaction " + tcontext);
        }
        tcontext.commit();
    }

    @Override
    public void appendToBuf(StringBuffer buf, int level, boolean verbose) {
        buf.append("COMMIT;");
    }

}
