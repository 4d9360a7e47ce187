/*
 * Implements REPEAT ... UNTIL as a block step whose entry is the first body step and whose doAgain
 * evaluates the condition to decide whether another pass is needed. A condition that fails to
 * evaluate is recorded as exception 1900009 and stops further passes. Rendering walks the body
 * chain as LoopStep does, then prints the UNTIL condition.
 */
package com.telrator.server.script.steps;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.ConditionExpression;

public class RepeatStep extends ScriptStep
{
    protected ScriptStep firstStep;
    /**
     * Must be set: doAgain, appendToBuf and trace all dereference it without a null check.
     */
    protected ConditionExpression condition;

    public RepeatStep()
    {
    }

    public RepeatStep(ScriptStep firstStep,
                      ConditionExpression condition)
    {
        this.firstStep = firstStep;
        this.condition = condition;
    }

    public void setFirstStep(ScriptStep step)
    {
        this.firstStep = step;
    }

    public ScriptStep getFirstStep()
    {
        return firstStep;
    }

    public void setCondition(ConditionExpression condition)
    {
        this.condition = condition;
    }

    public ConditionExpression getCondition()
    {
        return condition;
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
        try
        {
            Value v = condition.evaluate(request, vars, tcontext);
            // Null counts as not yet satisfied, so another pass runs; only true stops the loop.
            // For example, UNTIL x > 3 with x null repeats, and with x = 4 it stops.
            if (v.isNull())
                return true;
            else
                return !v.getBoolean();
        }
        catch (CompositeRuntimeException ex)
        {
            // Returning false stops further passes once the exception is recorded.
            vars.getUnhandledExceptionValue().newException(1900009, ex);
            return false;
        }
    }

    public void appendToBuf(StringBuffer buf, int level, boolean verbose)
    {
        buf.append("REPEAT ");
        if (firstStep != null)
        {
            ScriptStep s = firstStep;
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
        buf.append("UNTIL ");
        condition.appendToBuf(buf, level + 2, verbose);
        indentBuf(buf, level);
        buf.append("END REPEAT;");
    }

    /**
     * Short form with the condition's toString and no body.
     */
    public String trace()
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append("REPEAT ");
        buf.append("UNTIL " + condition.toString());

        return buf.toString();
    }

}
