package com.telrator.server.script.steps;

import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;

/**
 * A <code>LeaveStep</code> object represents a statement for exiting from
 * a block, such as:
 * <blockquote><pre> leave label_1;</pre></blockquote>
 *
 */
public class LeaveStep extends ScriptStep
{
  protected String label;
  /**
   * Stays -1 until setLabelIndex is called.
   */
  protected int labelIndex =-1;

  public LeaveStep()
  {
    super();
  }

  public LeaveStep(String label)
  {
    this.label =label;
  }

  /**
   * Set the step's label.
   *
   * @param label the label.
   */
  public void setLabel(String label)
  {
    this.label =label;
  }
  
  /**
   * Get the step's label.
   *
   * @return the label.
   */
  public String getLabel()
  {
    return this.label;
  }
  
  public void invoke(Request request, TransactionContext tcontext, ScriptVariables vars)
  {
    // Leaving a block is raised as code -9999, with the label index as text. Unlike IterateStep,
    // this class keeps the inherited getNextStep.
    vars.getUnhandledExceptionValue().newException(-9999, Integer.toString(labelIndex));
  }

  public void appendToBuf(StringBuffer buf, int level, boolean verbose)
  {
    buf.append("LEAVE ");
    buf.append(label);
    buf.append(";");
  }

  /**
   * Get the step's label index.
   */
  public int getLabelIndex()
  {
    return this.labelIndex;
  }

  /**
   * Set the step's label index.
   *
   * @param index the label index.
   */
  public void setLabelIndex(int index)
  {
    this.labelIndex = index;
  }
}
