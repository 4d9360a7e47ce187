/*
 * Keeps an ordered list of condition-and-step branches and picks the one the script runs when the
 * block is entered. Branches are tested in the order addBranch added them. The first whose
 * condition is non-null and true, or the first with no condition, supplies the entry step, and
 * null means no branch runs. appendToBuf prints the branches back as IF, ELSE IF and ELSE text.
 */
package com.telrator.server.script.steps;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.ConditionExpression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A <code>IfStep</code> object represents a statement for conditional
 * execution of steps, such as:
 * <blockquote>
 * <pre> IF &lt;condition&gt; THEN ... ELSEIF &lt;condition&gt; THEN ... ELSE ... END IF;</pre>
 * </blockquote>
 */
public class IfStep extends ScriptStep
{
  protected List branches;

  public IfStep()
  {
    this.branches = new ArrayList();
  }

  public void addBranch(ConditionExpression condExpr, ScriptStep firstStep)
  {
    branches.add(new IfBranch(condExpr, firstStep));
  }

  public boolean isBlockStep()
  {
    return true;
  }

  public ScriptStep getBlockEntryStep(Request request, TransactionContext tcontext,
                                      ScriptVariables vars)
  {
    // A condition-less branch ends the search, so any branch added after it is never reached.
    for (Iterator iter = branches.iterator() ; iter.hasNext() ;)
    {
      IfBranch b = (IfBranch)iter.next();
      try
      {
        if (b.condition != null)
        {
          Value v = b.condition.evaluate(request, vars, tcontext);
          // A NULL condition counts as false and falls through; e.g. a null-valued test followed
          // by ELSE runs the ELSE step.
          if (( ! v.isNull()) && v.getBoolean())
            return b.step;
        }
        else
        {
          return b.step;
        }
      }
      catch (CompositeRuntimeException ex)
      {
          // A failed evaluation becomes the script's unhandled exception, and returning null runs
          // no branch body.
          vars.getUnhandledExceptionValue().newException(1900009, ex);
        return null;
      }
    }
    return null;
  }

  public void appendToBuf(StringBuffer buf, int level, boolean verbose)
  {
    boolean first =true;

    for (Iterator iter =branches.iterator() ; iter.hasNext() ;)
    {
        IfBranch b =(IfBranch)iter.next();

        if (b.condition != null)
        {
          // Only the first branch with a condition prints as IF; later ones print as ELSE IF.
          if (first)
          {
            buf.append("IF ");
            first = false;
          }
          else
          {
            buf.append("ELSE IF ")   ;
          }

          b.condition.appendToBuf(buf,level +2,verbose);
          buf.append(" THEN");
        }
        else
        {
          buf.append("ELSE");
        }

        if (b.step != null)
        {
          for (ScriptStep s = b.step ; s != null ; s = s.getNextStep())
          {
            indentBuf(buf, level + 2);
            s.appendToBuf(buf, level + 2, verbose);
          }
        }
        else
        {
          indentBuf(buf, level + 2);
          buf.append("/* Empty Branch */");
        }
        indentBuf(buf,level);
    }
    buf.append("END IF;");
  }

    /** @inheritDoc */
    @Override
    public String trace()
    {
        StringBuffer buf=new StringBuffer();
        IfBranch b;

        buf.append("IF ");
        if (null!=branches.get(0))
        {
            b=(IfBranch)branches.get(0);
            buf.append(b.condition.toString());
        }

        return buf.toString();
    }


}
