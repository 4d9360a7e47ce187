/*
 * Runs a SQL statement through a hidden cursor variable and publishes its affected row count.
 * invoke refuses to run on a finished transaction, installs the expression on the cursor, passes
 * the parsed command through a SecurityCheckCommandVisitor, executes it, then copies the cursor's
 * row count into the VAR_NUM_ROWS_AFFECTED variable and the request environment, and traces that
 * count when tracing is on.
 */
package com.telrator.server.script.steps;

import com.telrator.cdms.services.parser.SecurityCheckCommandVisitor;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.SQLExpression;
import com.telrator.server.script.util.ScriptCursorValue;

public class SQLStep extends ScriptStep
{
    static Logger logger = Logger.getLogger(SQLStep.class.getName());

    protected SQLExpression sqlExpr;
    /**
     * Slot of the hidden ScriptCursorValue; verbose rendering shows it as hiddenCursor.
     */
    protected int           cursorIndex;

    public SQLStep()
    {
    }

    public SQLStep(int cursorIndex,
            SQLExpression sqlExpr)
    {
        this.cursorIndex = cursorIndex;
        this.sqlExpr =  sqlExpr;
    }

    public void setSQLExpression(SQLExpression sqlExpr)
    {
        this.sqlExpr =  sqlExpr;
    }

    public SQLExpression getSQLExpression()
    {
        return sqlExpr;
    }

    public void setCursorIndex(int index)
    {
        this.cursorIndex = index;
    }

    public int getCursorIndex()
    {
        return cursorIndex;
    }

    public void invoke(
        Request request,
        TransactionContext tcontext,
        ScriptVariables vars)
    {
        if (tcontext.isFinished())
        {
            vars.getUnhandledExceptionValue().newException(1900012); // not allowed to open cursor not under transaction
            return;
        }
        ScriptCursorValue scv = (ScriptCursorValue)vars.getValue(cursorIndex);
        // Set before the null check, so a null sqlExpr is still passed to the cursor but skips the
        // security check.
        scv.setQueryExpression(sqlExpr);
        if (sqlExpr != null)
		{
			SecurityCheckCommandVisitor sccv =
					new SecurityCheckCommandVisitor(
							tcontext.getRepositoryConnection());
			sqlExpr.getCommand().accept(sccv);
        }
        // Execution comes after the security check, so the command is checked before it runs.
        scv.execute(request, tcontext, vars);

        // Both copies come from the same getRowCount value, so the script variable and the
        // environment agree; an UPDATE touching 3 rows sets both to 3.
        vars.getValue(ScriptVariables.VAR_NUM_ROWS_AFFECTED).
             copyFrom(scv.getRowCount());
        request.getEnvironment().setNumRowsAffected(scv.getRowCount().getInteger());
        if (tcontext.isTracingOn())
        	tcontext.addTraceMessage(request,
        			"Number of rows affected " +
        			request.getEnvironment().getNumRowsAffected());

    }



    /**
     * A CompositeRuntimeException from closing the hidden cursor is logged and swallowed, so close
     * never propagates it.
     */
    public void close(TransactionContext tcontext, ScriptVariables vars)
    {
        try {
            ScriptCursorValue sc = (ScriptCursorValue)vars.getValue(cursorIndex);
            sc.close();
        } catch (CompositeRuntimeException ex) {
            logger.log("Ignoring exception on cursor close:");
            logger.log(ex);
        }
    }


    /**
     * Requires a non-null sqlExpr; unlike invoke, there is no null guard here.
     */
    public void appendToBuf(StringBuffer buf, int level, boolean verbose)
    {
        sqlExpr.appendToBuf(buf, level + 1, verbose);
        if (verbose)
        {
            buf.append("{hiddenCursor=");
            buf.append(rootProc.getVariablesDataType().getElement(cursorIndex).getQualifiedName());
            buf.append("@" + cursorIndex);
            buf.append("}");
        }

        buf.append(";");
    }

}
