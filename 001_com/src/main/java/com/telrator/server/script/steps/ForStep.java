package com.telrator.server.script.steps;

import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.SQLExpression;
import com.telrator.server.script.util.ScriptCursorValue;
import com.telrator.server.script.util.VariableIndexer;

import java.util.ArrayList;
import java.util.List;

/**
 * A <code>ForStep</code> object represents a statement for iterative
 * execution on a result set, such as:
 * <blockquote><pre> for loop_var as cursor_1 do ... end for; </pre></blockquote>
 */
public class ForStep extends ScriptStep
{
  static Logger logger = Logger.getLogger(ForStep.class.getName());

  protected ScriptStep firstStep;
  protected int loopVarIndex;
  protected int cursorIndex;
  /**
   * 0 means there is no hidden cursor, and enterBlock then uses cursorIndex directly.
   */
  protected int hiddenCursorIndex;
  protected SQLExpression sqlExpr;
  protected ScriptResolutionContext scriptContext;

  /**
   * Set by enterBlock to either the hidden or the authored cursor. getBlockEntryStep, doAgain,
   * exitBlock and close all read it, so they depend on enterBlock having run first.
   */
  private int currentCursorIndex;

  public ForStep()
  {
    super();
  }

  public ForStep(int cursorIndex, int loopVarIndex, SQLExpression sqlExpr, ScriptStep firstStep)
  {
    this.cursorIndex = cursorIndex;
    this.loopVarIndex = loopVarIndex;
    this.sqlExpr =sqlExpr;
    this.firstStep =firstStep;
  }

  public void setFirstStep(ScriptStep step)
  {
    this.firstStep = step;
  }

  public ScriptStep getFirstStep()
  {
    return this.firstStep;
  }

  /**
   * Set the index of the loop variable used to hold the values fetched
   * from the cursor during each iteration.
   *
   * @param loopVarIndex  the variable index
   */
  public void setLoopVarIndex(int loopVarIndex)
  {
    this.loopVarIndex = loopVarIndex;
  }

  /**
   * Return the index of the loop variable used to hold the values
   * fetched from the cursor during each iteration.
   *
   * @return the variable index
   */
  public int getLoopVarIndex()
  {
    return this.loopVarIndex;
  }

  /**
   * Set the variable index of the implicit cursor to fetch.
   *
   * @param index  the index of the cursor variable
   */
  public void setCursorIndex(int index)
  {
    this.cursorIndex = index;
  }

  /**
   * Get the variable index of the cursor to fetch.
   *
   * @return   the index of the cursor variable
   */
  public int getCursorIndex()
  {
    return this.cursorIndex;
  }

  /**
   * Set SQL expression used to create the implicit cursor
   * used by this cursor loop. This is optional, and if this
   * is null, then the loop expects a cursor variable.
   *
   * @param sqlExpr the SQL expression
   */
  public void setSQLExpresion(SQLExpression sqlExpr)
  {
    this.sqlExpr = sqlExpr;
  }

  /**
   * Return the SQL expression used a cursor-for-loop.
   *
   * @return the SQL expression
   */
  public SQLExpression getSQLExpression()
  {
    return this.sqlExpr;
  }

  public boolean isBlockStep()
  {
    return true;
  }

  /**
   * Opens the cursor if needed and fetches the first row into the loop variable. The body is
   * entered later only if that fetch set found to true.
   */
  public TransactionContext enterBlock(Request request, TransactionContext tcontext,
                                       ScriptVariables vars)
  {
    boolean b = true;

    if (this.hiddenCursorIndex != 0)
    {
      // Get the hidden cursor.
      Value target = vars.getValue(this.hiddenCursorIndex);

      // Copy the authored cursor into the hidden cursor. This is 
      // needed so that multiple invocations of the script will
      // not cause a problem. The hidden cursor is a local variable
      // that is per invocation.
      Value source = vars.getValue(this.cursorIndex);
      // The open check below is made on this copy, so a copy that is already open is used as it
      // is, without reopening.
      target.copyFrom(source);

      // Remember the index of the hidden one and we will use that
      // everywhere.
      this.currentCursorIndex = this.hiddenCursorIndex;

      // See if the cursor is already open.
      Value v = ((ScriptCursorValue)target).isOpen();
      if (v.isNull() || (! v.getBoolean()))
        b = OpenStep.internalOpen(this.rootProc, request, tcontext, vars,
                                  this.currentCursorIndex, null, this.sqlExpr,
                                  this.scriptContext, false);
    }
    else
    {
      this.currentCursorIndex = this.cursorIndex;
      // Without a hidden cursor, the cursor is always opened here.
      b = OpenStep.internalOpen(this.rootProc, request, tcontext, vars,
                                this.currentCursorIndex, null, this.sqlExpr,
                                this.scriptContext, false);
    }

    // A failed open skips the first fetch. The fetch's own return value is not used, because
    // getBlockEntryStep reads the found flag instead.
    if (b)
    {
      // Fetch the first one.
      List indexes = new ArrayList(1);
      // The loop variable is passed as one single-level index path. This lets internalFetch use
      // its single-record path when that variable's base type is 4098.
      indexes.add(VariableIndexer.createIndex( this.loopVarIndex)) ;

      FetchStep.internalFetch(request, tcontext, vars, this.currentCursorIndex,
                              indexes, null, null, 0, false);
    }

    return tcontext;
  }

  public ScriptStep getBlockEntryStep(Request request, TransactionContext tcontext,
                                      ScriptVariables vars)
  {
    ScriptCursorValue scv = (ScriptCursorValue)vars.getValue(this.currentCursorIndex);

    Value found = scv.isFound();
    // A null found flag counts as no row, so the body is skipped.
    if (( ! found.isNull()) && found.getBoolean())
      return firstStep;
    else
      return null;
  }

  /**
   * Fetches the next row after each pass of the body. The loop continues only while the fetch
   * succeeds and found is true; a failed fetch ends the loop with its exception already recorded.
   */
  public boolean doAgain(Request request, TransactionContext tcontext, ScriptVariables vars)
  {
    ScriptCursorValue scv = (ScriptCursorValue)vars.getValue(this.currentCursorIndex);

    List indexes = new ArrayList(1);          
    indexes.add(VariableIndexer.createIndex( this.loopVarIndex)) ;
    
    if (FetchStep.internalFetch(request, tcontext, vars, this.currentCursorIndex,
            indexes, null, null, 0, false))
    {
      Value found = scv.isFound();
      if (( ! found.isNull()) && found.getBoolean())
        return true;
      else
        return false;
    }
    else
    {
      return false;
    }
  }

  /**
   * Perform block exit logic. This is invoked upon leaving this step
   * and its block via an exception, return, leave or other jump, to close
   * the cursor used by the loop.
   *
   * @param tcontext     the transaction context
   * @param vars         the script variables
   * @param isException  true if the block is being unwound as an error or exception.
   */
  public TransactionContext exitBlock(TransactionContext tcontext, ScriptVariables vars,
                                      boolean isException)
  {
      // Closes whichever cursor enterBlock chose, hidden or authored.
      CloseStep.internalClose(tcontext, vars, this.currentCursorIndex, ! isException);
    return tcontext;
  }

  /* This gets called at transaction context exit time */
  public void close(TransactionContext tcontext, ScriptVariables vars)
  {
    // Runs at transaction context exit. A close failure is logged and not rethrown.
    try
    {
      ((ScriptCursorValue)vars.getValue(this.currentCursorIndex)).close();
    }
    catch (CompositeRuntimeException ex)
    {
      logger.log("Ignoring exception on cursor close:");
      logger.log(ex);
    }
  }

  public void appendToBuf(StringBuffer buf, int level, boolean verbose)
  {
    buf.append("FOR ");
    buf.append(this.rootProc.getVariablesDataType().getElement( this.loopVarIndex).getQualifiedName());

    if (verbose)
      buf.append("@" + this.loopVarIndex);

    buf.append(" AS ");
    if (this.sqlExpr != null) {
        this.sqlExpr.appendToBuf(buf, level + 2, verbose);
        if (verbose) {
            buf.append("{hiddenCursor=");
            buf.append(this.rootProc.getVariablesDataType().getElement(this.cursorIndex).getQualifiedName());
            buf.append("@");
            buf.append(this.cursorIndex);
            buf.append("}");
        }
    } else {
        buf.append(this.rootProc.getVariablesDataType().getElement(this.cursorIndex).getQualifiedName());
        if (verbose)
          buf.append("@" + this.cursorIndex);
    }

    buf.append(" DO");

    if (firstStep != null)
    {
      // Prints the whole body by following the getNextStep chain from firstStep.
      for (ScriptStep s = firstStep ; s != null ; s = s.getNextStep())
      {
        indentBuf(buf, level + 1);
        s.appendToBuf(buf, level + 1, verbose);
      }
    }
    else
    {
      indentBuf(buf, level + 1);
      buf.append("/* Empty block */");
    }

    indentBuf(buf, level);
    buf.append("END FOR;");
  }

    /** @inheritDoc */
    @Override
    public String trace()
    {
        // Gives a one-line header only, without the body.
        StringBuffer buf=new StringBuffer();

        buf.append("FOR ");
        buf.append(this.rootProc.getVariablesDataType().getElement( this.loopVarIndex).getQualifiedName());
        buf.append(" AS ");
        if (this.sqlExpr != null)
        {
            buf.append(this.sqlExpr.toString());
        }
        else
        {
            buf.append(this.rootProc.getVariablesDataType().getElement(this.cursorIndex).getQualifiedName());
        }
        buf.append(" DO");

        return buf.toString();
    }

  /**
   * Set the script resolution context.
   * @param context The context.
   */
  public void setScriptContext(ScriptResolutionContext context)
  {
    this.scriptContext = context;
  }

  /**
   * Get the script resolution context.
   * @return The context.
   */
  public ScriptResolutionContext getScriptContext()
  {
    return this.scriptContext;
  }

  /**
   * Sets the hidden cursor index
   * @param i int index
   */
  public void setHiddenCursorIndex(int i)
  {
    this.hiddenCursorIndex = i;
  }
}
