package com.telrator.server.script.steps;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.ConditionExpression;

/**
 * Implements the WHILE statement: <code>WHILE condition DO block END WHILE;</code>
 * If the <code>DO block</code> is empty or is just a comment, the <code>firstStep</code> will be null.
 */
public class WhileStep extends ScriptStep
{
    /** Pointer to the first step in the "body" of this WHILE step. */
    protected ScriptStep firstStep;
    /** The condition that decides if this WHILE step is performed. */
    protected ConditionExpression condition;

    /**
     * Default constructor. Properties are set by calling set methods.
     */
    public WhileStep()
    {
    }

    /**
     * Constructs a new <code>WhileStep</code> with the given <code>firstStep</code> and <code>condition</code>
     */
    public WhileStep(ScriptStep firstStep, ConditionExpression condition)
    {
        this.firstStep = firstStep;
        this.condition = condition;
    }

    /** Sets the first step in the "body" of this WHILE step. */
    public void setFirstStep(ScriptStep step)
    {
        this.firstStep = step;
    }

    /** Returns the first step in the "body" of this WHILE step. */
    public ScriptStep getFirstStep()
    {
        return firstStep;
    }

    /** Sets the condition that decides if this <code>WhileStep</code> is performed. */
    public void setCondition(ConditionExpression condition)
    {
        this.condition = condition;
    }

    /** Returns the condition that decides if this <code>WhileStep</code> is performed. */
    public ConditionExpression getCondition()
    {
        return condition;
    }

    @Override
    public boolean isBlockStep()
    {
        return true;
    }

    /**
     * Decides whether the body runs at all. A null result is treated like false, so an UNKNOWN
     * condition skips the body. A true condition with an empty body (firstStep null) also returns
     * null, so nothing is entered.
     */
    @Override
    public ScriptStep getBlockEntryStep(Request request, TransactionContext tcontext, ScriptVariables vars)
    {
        try {
            Value v = this.condition.evaluate(request, vars, tcontext);
            if (v.isNull()) {
                return null;
            }
            if (v.getBoolean()) {
                // Condition evaluated to "true".
                return this.firstStep;
            }
            // Condition evaluated to "false".
            return null;

        } catch (CompositeRuntimeException ex) {
            // Condition evaluation failed.
            vars.getUnhandledExceptionValue().newException(1900009, ex);
            // A failed evaluation is recorded in the script's unhandled exception value under code
            // 1900009 rather than thrown. The body is then skipped as if the condition were false.
            return null;
        }
    }

    /**
     * Re-evaluated after each pass through the body, with the same rules as getBlockEntryStep.
     * Null, false or an evaluation error all end the loop, and an error is recorded the same way.
     */
    @Override
    public boolean doAgain(Request request, TransactionContext tcontext, ScriptVariables vars)
    {
        try {
            Value v = this.condition.evaluate(request, vars, tcontext);
            if (v.isNull()) {
                return false;
            }
            if (v.getBoolean()) {
                // Condition evaluated to "true".
                return true;
            }
            // Condition evaluated to "false".
            return false;

        } catch (CompositeRuntimeException ex) {
            // Condition evaluation failed.
            vars.getUnhandledExceptionValue().newException(1900009, ex);
            return false;
        }
    }

    @Override
    public void appendToBuf(StringBuffer buf, int level, boolean verbose)
    {
        buf.append("WHILE ");
        this.condition.appendToBuf(buf, level+2, verbose);
        buf.append(" DO");
        if (this.firstStep != null) {
            // Body steps form a chain linked by getNextStep. Each one is printed on its own line,
            // one level deeper than the WHILE.
            for (ScriptStep s = this.firstStep; s != null; s = s.getNextStep()) {
                indentBuf(buf, level+1);
                s.appendToBuf(buf, level+1, verbose);
            }
        } else {
            indentBuf(buf, level+1);
            buf.append("/* Empty block */");
        }
        // END WHILE is indented to the same level as its WHILE.
        indentBuf(buf, level);
        buf.append("END WHILE;");
    }

    @Override
    public String trace()
    {
        // Only the header is traced. The body steps are traced as they run.
        StringBuffer buf = new StringBuffer();
        buf.append("WHILE ");
        buf.append(this.condition.toString());
        buf.append(" DO");
        return buf.toString();
    }
}
