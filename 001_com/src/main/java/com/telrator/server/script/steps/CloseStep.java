/*
 * Closes a script cursor variable. invoke delegates to the public static internalClose with
 * raiseExceptions set to true. Passing false lets a caller get only the boolean result, with
 * nothing recorded on the unhandled-exception value.
 */
package com.telrator.server.script.steps;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.ScriptCursorValue;

public class CloseStep extends ScriptStep {

    static Logger logger = Logger.getLogger( CloseStep.class.getName() );

    protected int cursorIndex;

    public CloseStep() {
    }

    public CloseStep(int cursorIndex) {
        this.cursorIndex = cursorIndex;
    }

    public void setCursorIndex(int index) {
        this.cursorIndex = index;
    }

    public int getCursorIndex() {
        return this.cursorIndex;
    }

    @Override
    public void invoke(Request request, TransactionContext tcontext, ScriptVariables vars) {
        internalClose(tcontext, vars, cursorIndex, true);
    }

    /**
     * Returns false when the transaction is finished or the cursor is null or not open. Each of
     * these cases records an exception only if raiseExceptions is true; otherwise the cursor is
     * closed and true is returned.
     */
    public static boolean internalClose(TransactionContext tcontext, ScriptVariables vars, int cIndex, boolean raiseExceptions) {
        if (CloseStep.logger.isDebug()) {
            CloseStep.logger.debug("Closing cursor " + vars.getQualifiedName(cIndex) + "{" + cIndex + "}");
        }
        if (tcontext.isFinished()) {
            if (raiseExceptions)
                vars.getUnhandledExceptionValue().newException(1900012);
            return false;
        }

        ScriptCursorValue scv = (ScriptCursorValue) vars.getValue(cIndex);
        Value open = scv.isOpen();
        // The null check comes first in the condition, so the open flag's getBoolean is read only
        // for a non-null cursor.
        if (scv.isNull() || !open.getBoolean()) {
            if (raiseExceptions)
                vars.getUnhandledExceptionValue().newException(1900003, vars.getQualifiedName(cIndex));
            return false;
        }
        try {
            // A CompositeRuntimeException while closing is logged and ignored, and the method
            // still returns true.
            scv.close();
        }
        catch (CompositeRuntimeException ex) {
            CloseStep.logger.log("Ignoring exception on cursor close:");
            CloseStep.logger.log(ex);
        }
        return true;
    }

    @Override
    public void appendToBuf(StringBuffer buf, int level, boolean verbose) {
        buf.append("CLOSE ");
        buf.append(rootProc.getVariablesDataType().getElement(cursorIndex).getQualifiedName());
        if (verbose)
            buf.append("@"+cursorIndex);
        buf.append(";");
    }

}
