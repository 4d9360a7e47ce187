/*
 * Models an endless LOOP block: it reports itself as a block step, hands its first body step to
 * the caller as the block entry, and its doAgain always answers true, so the loop is never ended
 * by a condition of its own. appendToBuf renders the body by walking the nextStep chain that
 * starts at firstStep.
 */
package com.telrator.server.script.steps;

import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;

public class LoopStep extends ScriptStep
{
    /**
     * Head of the body's singly linked step chain; null means an empty block and is rendered as a
     * comment.
     */
    protected ScriptStep firstStep;

    public LoopStep()
    {
    }

    public LoopStep(ScriptStep firstStep)
    {
        this.firstStep = firstStep;
    }

    public void setFirstStep(ScriptStep step)
    {
        this.firstStep = step;
    }

    public ScriptStep getFirstStep()
    {
        return firstStep;
    }

    public boolean isBlockStep()
    {
        return true;
    }

    public ScriptStep getBlockEntryStep(
            Request request,
            TransactionContext tcontext,
            ScriptVariables vars)
    {
        return firstStep;
    }

    public boolean doAgain(
            Request request,
            TransactionContext tcontext,
            ScriptVariables vars)
    {
        // infinite loop!
        return true;
    }

    public void appendToBuf(StringBuffer buf, int level, boolean verbose)
    {
        buf.append("LOOP");
        if (firstStep != null)
        {
            ScriptStep s = firstStep;
            // Follows getNextStep until it returns null, so each body step is printed on its own
            // line one indent level deeper than LOOP.
            while (s != null)
            {
                indentBuf(buf, level + 1);
                s.appendToBuf(buf, level + 1, verbose);
                s = s.getNextStep();
            }
        }
        else // empty
        {
            indentBuf(buf, level + 1);
            buf.append("/* Empty block */");
        }
        indentBuf(buf, level);
        buf.append("END LOOP;");
    }

    /**
     * Gives only the keyword without the body, unlike the inherited trace, which renders the full
     * step through appendToBuf.
     */
    public String trace()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("LOOP");

        return buf.toString();
    }

}
