/*
 * Closes a script pipe variable for inserting. invoke delegates to the public static
 * internalClose, which takes the pipe's slot index as an argument. Its boolean result tells
 * whether the pipe was closed; invoke ignores it.
 */
package com.telrator.server.script.steps;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.ScriptPipeValue;

public class ClosePipeStep extends ScriptStep {

    static Logger logger = Logger.getLogger( ClosePipeStep.class.getName() );

    protected int pipeIndex;

    public ClosePipeStep() {
    }

    public ClosePipeStep(int pipeIndex) {
        this.pipeIndex = pipeIndex;
    }

    public void setPipeIndex(int index) {
        this.pipeIndex = index;
    }

    public int getPipeIndex() {
        return this.pipeIndex;
    }

    @Override
    public void invoke(Request request, TransactionContext tcontext, ScriptVariables vars) {
        internalClose(tcontext, vars, pipeIndex);
    }

    /**
     * Returns false after recording exception 1900012 when the transaction is finished, or 1900015
     * with the pipe's qualified name when the pipe cannot accept inserts. Otherwise it calls
     * finishInserting and returns true.
     */
    public static boolean internalClose(TransactionContext tcontext, ScriptVariables vars, int pIndex) {
        if (ClosePipeStep.logger.isDebug()) {
            ClosePipeStep.logger.debug("Closing pipe " + vars.getQualifiedName(pIndex) + "{" + pIndex + "}");
        }
        if (tcontext.isFinished()) {
            vars.getUnhandledExceptionValue().newException(1900012);
            return false;
        }

        ScriptPipeValue spv = (ScriptPipeValue) vars.getValue(pIndex);
        if (!spv.canInsert()) {
            vars.getUnhandledExceptionValue().newException(1900015, vars.getQualifiedName(pIndex));
            return false;
        }
        try {
            // A CompositeRuntimeException from finishInserting is only logged, so the result is
            // still true in that case.
            spv.finishInserting();
        }
        catch (CompositeRuntimeException ex) {
            ClosePipeStep.logger.log("Ignoring exception on pipe close:");
            ClosePipeStep.logger.log(ex);
        }
        return true;
    }

    @Override
    public void appendToBuf(StringBuffer buf, int level, boolean verbose) {
        buf.append("CLOSE ");
        buf.append(rootProc.getVariablesDataType().getElement(pipeIndex).getQualifiedName());
        // Verbose rendering appends @ and the slot index after the pipe name.
        if (verbose)
            buf.append("@"+pipeIndex);
        buf.append(";");
    }

}
