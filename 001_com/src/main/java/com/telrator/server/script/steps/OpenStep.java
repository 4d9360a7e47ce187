/*
 * Opens a script cursor held in the variables, using either a fixed SQL expression or a string
 * expression that is evaluated at run time and parsed into SQL. The static internalOpen does the
 * work so SelectIntoStep can share it: it checks that the transaction is still active and the
 * cursor is not already open, builds and installs the query, runs a SecurityCheckCommandVisitor
 * over the parsed command, and then opens the cursor. Failures it detects are not thrown but
 * recorded in the unhandled-exception variable, with false returned.
 */
package com.telrator.server.script.steps;

import com.telrator.cdms.services.parser.SecurityCheckCommandVisitor;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.SQLExpression;
import com.telrator.server.script.util.ScriptCursorValue;
import com.telrator.server.script.util.ValueExpression;

public class OpenStep extends ScriptStep
{
    static Logger logger = Logger.getLogger(OpenStep.class.getName());

    /**
     * Slot in ScriptVariables that holds the ScriptCursorValue; the same index names the cursor in
     * the root procedure's variable type when rendering.
     */
    protected int cursorIndex;
    /**
     * Dynamic query text; internalOpen checks it before sqlExpr, so it is the one used when both
     * are set.
     */
    protected ValueExpression valueExpr;
    protected SQLExpression sqlExpr;
    /**
     * Only the dynamic path uses this, passing it to SQLExpression.resolve.
     */
    protected ScriptResolutionContext scriptContext;
    protected boolean isScrollingCursor; // true for a scrolling cursor

    public OpenStep()
    {
    }

    public OpenStep(int cursorIndex,
                    SQLExpression sqlExpr,
                    ValueExpression valueExpr)
    {
        this.cursorIndex = cursorIndex;
        this.valueExpr = valueExpr;
        this.sqlExpr = sqlExpr;
    }

    public void setCursorIndex(int index)
    {
        this.cursorIndex = index;
    }

    public int getCursorIndex()
    {
        return cursorIndex;
    }

    public void setValueExpression(ValueExpression valueExpr)
    {
        this.valueExpr = valueExpr;
    }

    public ValueExpression getValueExpression()
    {
        return valueExpr;
    }

    public void setSQLExpression(SQLExpression sqlExpr)
    {
        this.sqlExpr =  sqlExpr;
    }

    public SQLExpression getSQLExpression()
    {
        return sqlExpr;
    }

    /**
     * Passes this step's fields to internalOpen and drops the boolean result; the false results of
     * internalOpen always come with an exception already recorded in vars.
     */
    public void invoke(
        Request request,
        TransactionContext tcontext,
        ScriptVariables vars)
    {
        internalOpen(rootProc,
        		request,
        		tcontext,
                vars,
                cursorIndex,
                valueExpr,
                sqlExpr,
                scriptContext,
                isScrollingCursor);
    }


    // also used by SelectIntoStep
    public static boolean internalOpen(ScriptProcedure sproc,
            Request request,
            TransactionContext tcontext,
            ScriptVariables vars,
            int cIndex,
            ValueExpression vExpr,
            SQLExpression sExpr,
            ScriptResolutionContext scriptContext,
            boolean scrolling)
    {
        // Returns true once the cursor is opened and false, after recording an exception, when the
        // transaction is finished, the cursor is already open, or the dynamic text evaluates to
        // null. With both expressions null the cursor is opened without a new query expression
        // being set.
        if (logger.isDebug())
            logger.debug("Opening cursor " + vars.getQualifiedName(cIndex) + "{" + cIndex + "}");

        if (tcontext.isFinished())
        {
            vars.getUnhandledExceptionValue().newException(1900012); // not allowed to open cursor not under transaction
            return false;
        }

        // The slot must hold a ScriptCursorValue, otherwise the cast throws ClassCastException.
        ScriptCursorValue scv = (ScriptCursorValue)vars.getValue(cIndex);
        Value open = scv.isOpen();
        // A null isOpen value counts as closed, so only an explicit true is treated as already
        // open and raises 1900002 with the cursor's qualified name.
        if (!open.isNull() && open.getBoolean())
        {
            vars.getUnhandledExceptionValue().newException(
                1900002,
                vars.getQualifiedName(cIndex));
            return false;
        }

        if (vExpr != null)
        {
            // The expression is evaluated into a fresh string value; for example, a variable
            // holding SELECT a FROM t yields that text, which is then parsed and resolved against
            // the procedure's variable types.
            Value stringValue = DataTypeFactory.DATA_TYPE_STRING.createValue();
            vExpr.evaluate(request, vars, stringValue, tcontext);
            if ( stringValue.isNull() )
            {
                vars.getUnhandledExceptionValue().newException(1910107);
                return false;
            }
            SQLExpression expr = new SQLExpression(stringValue.toString());
            expr.resolve(tcontext,
                    sproc.getVariablesDataType(),
                    scriptContext);

	        scv.setQueryExpression(expr);

            if (expr != null)
			{
				// The security visitor walks the parsed command before scv.open, so the command is
				// checked before the cursor executes it.
				SecurityCheckCommandVisitor sccv =
						new SecurityCheckCommandVisitor(
								tcontext.getRepositoryConnection());
				expr.getCommand().accept(sccv);
            }
        }
        else if (sExpr != null)
        {
            scv.setQueryExpression(sExpr);
			SecurityCheckCommandVisitor sccv =
			new SecurityCheckCommandVisitor(tcontext.getRepositoryConnection());
			sExpr.getCommand().accept(sccv);
        }

        // scrolling is handed straight to the cursor; SelectIntoStep always passes false.
        scv.open(request, tcontext, vars, scrolling);
        return true;
    }


    /**
     * A CompositeRuntimeException from the cursor close is logged and swallowed, so this close
     * never propagates it.
     */
    @Override
	public void close(TransactionContext tcontext, ScriptVariables vars)
	{
      	try
      	{
       		ScriptCursorValue scv = (ScriptCursorValue)vars.getValue(cursorIndex);
       		scv.close();
		}
       	catch (CompositeRuntimeException ex)
       	{
       		logger.log("Ignoring exception on cursor close:");
       		logger.log(ex);
       	}
	}



    public void appendToBuf(StringBuffer buf, int level, boolean verbose)
    {
        buf.append("OPEN ");
        buf.append(rootProc.getVariablesDataType().getElement(cursorIndex).getQualifiedName());
        if (verbose)
            buf.append("@" + cursorIndex);
        if (sqlExpr != null)
        {
            buf.append(" FOR ");
            sqlExpr.appendToBuf(buf, level + 2, verbose);
        }
        else if (valueExpr != null)
        {
            buf.append(" FOR ");
            valueExpr.appendToBuf(buf, level + 2, verbose);
        }
        buf.append(";");
    }

    public ScriptResolutionContext getScriptContext() {
    	return scriptContext;
    }

    public void setScriptContext(ScriptResolutionContext context) {
    	this.scriptContext = context;
    }

    public void setScrollingCursor(boolean isScrollingCursor) {
    	this.isScrollingCursor = isScrollingCursor;
    }

}
