/*
 * Raises a script exception by filling the unhandled-exception variable rather than throwing. With
 * a positive exceptionIndex it re-raises by copying the exception value stored in that variable
 * slot; otherwise it creates a user exception from the name, an optional evaluated message value
 * and localExceptionIndex.
 */
package com.telrator.server.script.steps;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.ValueExpression;

public class RaiseStep extends ScriptStep
{
    static Logger logger = Logger.getLogger(RaiseStep.class.getName());

    protected String name;
    /**
     * Slot of a stored exception to re-raise; zero, the default, or a negative value selects the
     * new-exception path instead.
     */
    protected int    exceptionIndex;
    protected ValueExpression valueExpr;
    /**
     * Passed with the name only when a new user exception is created; the re-raise path ignores
     * it.
     */
    protected int localExceptionIndex;

    public RaiseStep()
    {
    }

    public RaiseStep(String exceptionName,
                     ValueExpression valueExpr)
    {
        this.name = exceptionName;
        this.valueExpr = valueExpr;
    }


    public void setExceptionName(String name)
    {
        this.name = name;
    }

    public String getExceptionName()
    {
        return name;
    }

    public void setValueExpression(ValueExpression valueExpr)
    {
        this.valueExpr = valueExpr;
    }

    public ValueExpression getValueExpression()
    {
        return valueExpr;
    }

    public void setExceptionIndex(int index)
    {
        this.exceptionIndex = index;
    }

    public int getExceptionIndex()
    {
        return exceptionIndex;
    }


    public void invoke(
        Request request,
        TransactionContext tcontext,
        ScriptVariables vars)
    {
        if (exceptionIndex > 0)
        {
            if (logger.isDebug())
                logger.debug("Re-raising exception at index " + exceptionIndex);
            // copyFrom overwrites the current unhandled exception with the one stored in the slot.
            vars.getUnhandledExceptionValue().copyFrom(vars.getValue(exceptionIndex));
        }
        else
        {
            String value = null;
            if (valueExpr != null)
            {
                // A failing value expression becomes exception 1900009 carrying the cause, and the
                // named exception is then not raised at all.
                try
                {
                    value =  valueExpr.evaluate(request, vars, tcontext).toString();
                }
                catch (CompositeRuntimeException ex)
                {
                    vars.getUnhandledExceptionValue().newException(1900009, ex);
                    return;
                }
            }
            // value stays null when there is no VALUE clause, so RAISE e; passes the name e with a
            // null value.
            vars.getUnhandledExceptionValue().newException(1900010, name, value, localExceptionIndex);
            if (logger.isDebug())
                logger.debug("Raising user exception '" + name + "' with '" + value + "'");
        }
    }

    public void appendToBuf(StringBuffer buf, int level, boolean verbose)
    {
        buf.append("RAISE");
        if (name != null)
        {
            buf.append(" ");
            buf.append(name);
        }
        // Verbose output prints exceptionIndex in braces even when it is zero on the new-exception
        // path.
        if (verbose)
        {
            buf.append(" {");
            buf.append(exceptionIndex);
            buf.append("}");
        }
        if (valueExpr != null)
        {
            buf.append(" VALUE ");
            valueExpr.appendToBuf(buf, level + 2, verbose);
        }

        buf.append(";");
    }

	public int getLocalExceptionIndex() {
		return localExceptionIndex;
	}

	public void setLocalExceptionIndex(int localExceptionIndex) {
		this.localExceptionIndex = localExceptionIndex;
	}

}
