package com.telrator.server.script.steps;

import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;

/**
 * An <code>IterateStep</code> represents a statement for continuing with
 * the next iteration of a labelled loop, such as:
 * <pre> iterate label_1;</pre>
 *
 */
public class IterateStep extends ScriptStep
{
  protected String label;
  /**
   * Stays -1 until setLabelIndex is called.
   */
  protected int labelIndex =-1;

  public IterateStep()
  {
    super();
  }

  /**
   * Always null, so no step after ITERATE runs by sequence; the jump is signalled by invoke
   * instead.
   */
  public ScriptStep getNextStep()
  {
    return null;
  }

  public void invoke(Request request, TransactionContext tcontext, ScriptVariables vars)
  {
    // The jump is raised as code -9996, with the label index as text.
    vars.getUnhandledExceptionValue().newException(-9996, Integer.toString(labelIndex));
  }

  public void appendToBuf(StringBuffer buf, int level, boolean verbose)
  {
    buf.append("ITERATE ");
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

  /**
   * Set the step's label.
   *
   * @param label the label.
   */
  public void setLabel(String label)
  {
    this.label = label;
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

}
