/*
 * Execution runs in order: open the hidden cursor, fetch once into the target variables, then
 * fetch again with no targets only to detect an extra row, then trace the targets and close the
 * cursor. Errors from each stage go into the unhandled-exception value rather than being thrown,
 * and when the open fails the method returns before the fetch, trace and close.
 */
package com.telrator.server.script.steps;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.SQLExpression;
import com.telrator.server.script.util.ScriptCursorValue;
import com.telrator.server.script.util.VariableIndexer;

import java.util.Collections;
import java.util.List;

/**
 * This step type implements a SELECT ... INTO <var list> statement:
 * the query runs through a hidden cursor and must return exactly one row.
 */
public class SelectIntoStep extends ScriptStep
{
    static Logger logger = Logger.getLogger(SelectIntoStep.class.getName());

    /**
     * Slot of the ScriptCursorValue used for the query; verbose rendering shows it as
     * hiddenCursor.
     */
    protected int  cursorIndex; // hidden cursor
    protected SQLExpression sqlExpr;
    /**
     * List of index paths, each itself a List resolved with VariableIndexer.getRootIndex;
     * appendToBuf omits the INTO clause when this is null.
     */
    protected List varIndexes;

    public SelectIntoStep()
    {
    }

    public SelectIntoStep(int cursorIndex,
            List varIndexes,
            SQLExpression sqlExpr)
    {
        this.cursorIndex = cursorIndex;
        this.varIndexes = varIndexes;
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

    public void setTargetVarIndexes(List indexes)
    {
        this.varIndexes = indexes;
    }

    public void invoke(
        Request request,
        TransactionContext tcontext,
        ScriptVariables vars)
    {
        // Read before opening so that isFound can later be queried on the same cursor object.
        ScriptCursorValue scv = (ScriptCursorValue)vars.getValue(cursorIndex);

        // open cursor
        boolean ok = OpenStep.internalOpen(rootProc,
        		request,
        		tcontext,
                vars,
                cursorIndex,
                null,
                sqlExpr,
                null,
                false);
        // The open uses no value expression, no resolution context and a non-scrolling cursor; on
        // failure the exception is already recorded and the method returns without fetching or
        // closing.
        if (!ok)
            return;

        // move once
        ok = FetchStep.internalFetch(
        		request,
        		tcontext,
                vars,
                cursorIndex,
                varIndexes,
                null,
                null,
                0,
                true);

        // The first fetch writes the row into varIndexes; the row count is checked only when that
        // fetch reports success.
        if (ok)
        {
            // check exactly one row
            Value found = scv.isFound();
            int code;
            // isFound false after the first fetch means zero rows, so a query matching nothing
            // raises 1900016.
            if (!found.getBoolean())
            {
                code = 1900016; // no row found
                vars.getUnhandledExceptionValue().newException(code);
            }
            else
            {
                // move second time to check exactly one row
                if (FetchStep.internalFetch(
                		request,
                		tcontext,
                        vars,
                        cursorIndex,
                        Collections.EMPTY_LIST, // no variables
                        null,
                        null,
                        0,
                        true))
                {
                    // A second successful fetch with isFound true means at least two rows and
                    // raises 1900008; the targets keep the first row's values because the empty
                    // list receives nothing.
                    found = scv.isFound();
                    if (found.getBoolean())
                    {
                        code = 1900008;
                        vars.getUnhandledExceptionValue().newException(code); // more than one row returned
                    }
                }
            }

        }
        
        // Runs even after an error, so the traced values may come from the first row or may be
        // unchanged.
        printVariables(request, tcontext, vars, varIndexes);

        // close cursor
        CloseStep.internalClose(tcontext, vars, cursorIndex, true);
    }




    /**
     * A CompositeRuntimeException from closing the hidden cursor is logged and swallowed, so close
     * never propagates it.
     */
    public void close(TransactionContext tcontext, ScriptVariables vars)
    {
        try {
            ScriptCursorValue scv = (ScriptCursorValue)vars.getValue(cursorIndex);
            scv.close();
        } catch (CompositeRuntimeException ex) {
            logger.log("Ignoring exception on cursor close:");
            logger.log(ex);
        }
    }


    public void appendToBuf(StringBuffer buf, int level, boolean verbose)
    {
        sqlExpr.appendToBuf(buf, level + 1, verbose);
        if (varIndexes != null)
        {
            buf.append(" INTO ");
            for (int i = 0 ; i < varIndexes.size(); ++i)
            {
                if (i != 0)
                {
                    buf.append(", ");
                }
                // Only the root variable of each path is printed, so a record field target shows
                // as its whole variable's qualified name.
                int index = VariableIndexer.getRootIndex((List)varIndexes.get(i));
                RecordElement elem = rootProc.getVariablesDataType().getElement(index);
                buf.append(elem.getQualifiedName());
            }
        }

        if (verbose)
        {
            buf.append("{hiddenCursor=");
            buf.append(rootProc.getVariablesDataType().getElement(cursorIndex).getQualifiedName());
            buf.append("@");
            buf.append(cursorIndex);
            buf.append("}");
        }

        buf.append(";");
    }


}
