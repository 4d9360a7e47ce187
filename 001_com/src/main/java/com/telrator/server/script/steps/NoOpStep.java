/*
 * A step that performs nothing and prints nothing; its getNextStep always returns null, so any
 * chain that reaches it ends there, whatever setNextStep stored.
 */
package com.telrator.server.script.steps;

import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;

/**
 * NoOp operation, does nothing.
 */
public class NoOpStep extends ScriptStep {

    public ScriptStep getNextStep() {
        return null;
    }

    public void invoke(Request request, TransactionContext tcontext, ScriptVariables vars) {
        // nothing
    }

    public void appendToBuf(StringBuffer buf, int level, boolean verbose) {
        // nothing
    }

}
