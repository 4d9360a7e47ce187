/*
 * Base of all script steps: each step is a node in a singly linked chain through nextStep and
 * belongs to a root ScriptProcedure whose variable types name the slots that steps refer to by
 * index. The default hooks describe a plain, non-block step: invoke does nothing, there is no
 * block or exception entry step, doAgain is false, and enterBlock and exitBlock hand the
 * transaction context back unchanged. Subclasses override these to form blocks and loops and must
 * supply appendToBuf, which toString, toVerboseString and trace all build on.
 */
package com.telrator.server.script.steps;

import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.VariableIndexer;

import java.util.Iterator;
import java.util.List;

public abstract class ScriptStep
{
    /**
     * Subclasses read this to render variable names and to resolve SQL, so it has to be set before
     * those steps render or run.
     */
    protected ScriptProcedure rootProc;
    protected ScriptStep      nextStep; // points to next step, or null if the last step in the block
    protected String          blockName;
    /**
     * Stays -1 until setBlockIndex is called.
     */
    protected int             blockIndex = -1;
    protected int             lineNumber; // line number of the step in the original script
    

    public void setRootProcedure(ScriptProcedure rootProc)
    {
        this.rootProc = rootProc;
    }

    public ScriptProcedure getRootProcedure()
    {
        return rootProc;
    }
    
    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }
    
    public int getLineNumber() {
        return this.lineNumber;
    }

    public boolean hasBlockName()
    {
        return (blockName != null);
    }

    public void setBlockName(String blockName)
    {
        this.blockName = blockName;
    }

    public String getBlockName()
    {
        return blockName;
    }

    public void setNextStep(ScriptStep next)
    {
        nextStep = next;
    }

    public ScriptStep getNextStep()
    {
        return nextStep;
    }

    public void invoke(Request request,
                       TransactionContext tcontext,
                       ScriptVariables vars)
    {
    }

    public boolean isBlockStep()
    {
        return false;
    }

    /**
     * Returns the context the block's steps run under; the default reuses the caller's context.
     */
    public TransactionContext enterBlock(Request request,
                       TransactionContext tcontext,
                       ScriptVariables vars)
    {
        return tcontext;
    }

    public ScriptStep getBlockEntryStep(Request request,
                       TransactionContext tcontext,
                       ScriptVariables vars)
    {
        return null;
    }

    public ScriptStep getExceptionEntryStep(
                       TransactionContext tcontext,
                       ScriptVariables vars)
    {
        return null;
    }

    public boolean doAgain(Request request,
                       TransactionContext tcontext,
                       ScriptVariables vars)
    {
        return false;
    }

    /**
     * isException tells the step whether the block is being left because of an exception; the
     * default ignores it and returns the context unchanged.
     */
    public TransactionContext exitBlock(TransactionContext tcontext, ScriptVariables vars, boolean isException)
    {
        return tcontext;
    }

    public TransactionContext getBlockTransaction(ScriptVariables vars)
    {
        return null;
    }

    /**
     * Subclasses release resources such as cursors here; the base step has nothing to release.
     */
    public void close(TransactionContext tcontext, ScriptVariables vars)
    {
    }


    public String toString()
    {
    	StringBuffer buf = new StringBuffer();
        appendToBuf(buf, 0, false);
        return buf.toString();
    }

    public String toVerboseString()
    {
        StringBuffer buf = new StringBuffer();
        appendToBuf(buf, 0, true);
        return buf.toString();
    }

    abstract public void appendToBuf(StringBuffer buf, int level, boolean verbose);

    public String trace()
    {
        StringBuffer buf = new StringBuffer();
        appendToBuf(buf, 0 , false);
        return buf.toString();
    }


    /**
     * Starts a new line and indents four spaces per level, so level 2 gives a newline followed by
     * eight spaces.
     */
    public static void indentBuf(StringBuffer buf, int level)
    {
        buf.append('\n');
        for (int i = 0; i < level; ++i)
            buf.append("    ");
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    public void setBlockIndex(int i) {
        this.blockIndex = i;
        return;
    }

	// Prints the current values of a set of the variables defined in the script into a trace buffer.
	public void printVariables(Request request, TransactionContext tcontext, ScriptVariables vars,
									int targetVarIndex)
	{
		
		// Returns early so no text is built when tracing is off.
		if (!tcontext.isTracingOn()) return;
		
		StringBuffer sb = new StringBuffer();
		sb.append("Variable ");
		sb.append(vars.getQualifiedName(targetVarIndex));
		sb.append(" = ");
		// The Value is appended through its string form.
		sb.append(vars.getValue(targetVarIndex));
		
		tcontext.addTraceMessage(request, sb.toString());

	}

	/**
	 * Each index is traced separately, so each variable produces its own trace message.
	 */
	public void printVariables(Request request, TransactionContext tcontext, ScriptVariables vars,
									int[] targetVarIndexes)
	{
		for (int i = 0; i < targetVarIndexes.length; i++) {
			printVariables(request, tcontext, vars, targetVarIndexes[i]);
		}
	}

	public void printVariables(Request request, TransactionContext tcontext, ScriptVariables vars,
									List targetVarIndexes)
	{
		Iterator it = targetVarIndexes.iterator();
		while (it.hasNext()) {
			// Each element is a List index path, and only its root index is traced, so a record
			// field target prints its whole root variable.
			List index = (List)it.next();
			printVariables(request, tcontext, vars, VariableIndexer.getRootIndex(index));
		}
	}

}
