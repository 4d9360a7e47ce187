package com.telrator.server.script.steps;

import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.SQLExpression;
import com.telrator.server.script.util.ScriptCursorValue;
import com.telrator.server.script.util.ScriptPipeValue;
import com.telrator.server.script.util.ValueExpression;

/**
 * An <code>InsertIntoPipeStep</code> step represents a statement for inserting
 * value into a pipe, such as:
 * <blockquote><pre> insert into myPipe(col1, col2, col3) (<i>sql_expression</i>); </pre></blockquote>
 *
 */
public class InsertIntoPipeStep extends ScriptStep
{
  static Logger logger = Logger.getLogger(InsertIntoPipeStep.class.getName());

  protected int pipeIndex;
  protected int[] colIndexes;
  /**
   * A value above 0 selects the cursor path in invoke; otherwise rows come from valueExprs.
   */
  protected int cursorIndex;
  protected SQLExpression sqlExpr;
  /**
   * There is one inner array per row to insert, and expression j fills column colIndexes[j].
   */
  protected ValueExpression[][] valueExprs;

  protected ScriptResolutionContext scriptContext;

  public InsertIntoPipeStep()
  {
    super();
  }

  public InsertIntoPipeStep(int pipeIndex, int[] colIndexes, int cursorIndex,
                            SQLExpression sqlExpr , ValueExpression[][] valueExprs,
                            ScriptResolutionContext scriptContext)
  {
    this.pipeIndex = pipeIndex;
    this.colIndexes = colIndexes;
    this.cursorIndex = cursorIndex;
    this.sqlExpr =sqlExpr;
    this.valueExprs =valueExprs;
    this.scriptContext = scriptContext;
  }

  /**
   * Set the index of the pipe variable to write to.
   *
   * @param index  the variable index
   */
  public void setPipeIndex(int index)
  {
    this.pipeIndex = index;
  }

  /**
   * Return the variable index of the pipe.
   *
   * @return the variable index
   */
  public int getPipeIndex()
  {
    return this.pipeIndex;
  }

  /**
   * Set the column indexes of the columns to write to.
   *
   * @param indexes   an array of column indexes
   */
  public void setColumnIndexes(int[] indexes)
  {
    this.colIndexes = indexes;
  }

  /**
   * Return the column indexes of the columns to write to.
   *
   * @return the indexes
   */
  public int[] getColumnIndexes()
  {
    return this.colIndexes;
  }

  /**
   * Set the variable index of the cursor to insert values from.
   *
   * @param index  the index of the cursor variable
   */
  public void setCursorIndex(int index)
  {
    this.cursorIndex = index;
  }

  /**
   * Get the variable index of the cursor to insert values from.
   *
   * @return   the index of the cursor variable
   */
  public int getCursorIndex()
  {
    return this.cursorIndex;
  }

  /**
   * Set the values expressions.
   *
   * @param exprs  an array of ValueExpressions
   */
  public void setValueExpressions(ValueExpression[][] exprs)
  {
    this.valueExprs = exprs;
  }

  /**
   * Get the value expressions.
   *
   * @return the expressions.
   */
  public ValueExpression[][] getValueExpressions()
  {
    return this.valueExprs;
  }

  /**
   * Set the script resolution context.
   *
   * @param context the resolution context
   */
  public void setScriptContext(ScriptResolutionContext context)
  {
    this.scriptContext = context;
  }

  /**
   * Get the script resolution context.
   *
   * @return the resolution context
   */
  public ScriptResolutionContext getScriptContext()
  {
    return this.scriptContext;
  }

  public void invoke(Request request, TransactionContext tcontext, ScriptVariables vars)
  {
    ScriptPipeValue spv = (ScriptPipeValue)vars.getValue(pipeIndex);
    // Checked before anything is opened, so a pipe that cannot take rows leaves the cursor
    // untouched.
    if (! spv.canInsert())
    {
        vars.getUnhandledExceptionValue().newException(1900015);
        return;
    }

    // One array is reused for every row and handed to insertRow each time. Columns not listed in
    // colIndexes are never written by this step.
    Value[] values = spv.createValueArray();
    // When an SQL expression is present, the cursor at cursorIndex is opened from it first. An
    // open failure has already been recorded, so the step just returns.
    if (sqlExpr != null && !OpenStep.internalOpen(this.rootProc, request, tcontext, vars, 
                                                  cursorIndex, null, sqlExpr, scriptContext, false))
    {
        return;
    }
    
    if (this.cursorIndex > 0)
    {
      ScriptCursorValue scv =(ScriptCursorValue)vars.getValue(cursorIndex);

      // The loop ends when a fetch fails, with its exception already recorded, or when found turns
      // false.
      for ( ; (FetchStep.internalFetch(request, tcontext, vars, cursorIndex,
                                       null, this.colIndexes, values,
                                       0, false)) ; )
      {
          Value found = scv.isFound();
          // internalFetch also returns true when no row was read, so this check is what ends the
          // loop at the end of data.
          if (! found.getBoolean())
          {
              // End of the result set: close the implicit cursor
              if (sqlExpr != null)
                CloseStep.internalClose(tcontext, vars, cursorIndex, true);
              return;
          }
          // Insert new row
          spv.insertRow(values);
      }
    }
    else
    {
      ValueExpression[] row;
      for (int i = 0; i < this.valueExprs.length; i++)
      {
        row = this.valueExprs[i];
        for (int j = 0; j < row.length; j++)
        {
          // For example, colIndexes {1, 3} and a row of expressions (a, b) evaluates a into
          // values[1] and b into values[3]. An exception here is not caught, and rows already
          // inserted remain in the pipe.
          row[j].evaluate(request, vars, values[this.colIndexes[j]], tcontext);
        }
        spv.insertRow(values);
      }
    }
  }

  /* This gets called at transaction context exit time */
  public void close(TransactionContext tcontext, ScriptVariables vars)
  {
    // Runs at transaction context exit to finish inserting into the pipe. A failure is logged and
    // not rethrown.
    try
    {
      ((ScriptPipeValue)vars.getValue(pipeIndex)).finishInserting();
    }
    catch (CompositeRuntimeException ex)
    {
      logger.log("Ignoring exception on pipe finish:");
      logger.log(ex);
    }
  }

  public void appendToBuf(StringBuffer buf, int level, boolean verbose)
  {
    RecordElement pipeElement = this.rootProc.getVariablesDataType().getElement(pipeIndex);
    buf.append("INSERT INTO ");
    buf.append(pipeElement.getQualifiedName());   
    if (verbose)
      buf.append("@" + pipeIndex);
    buf.append(" (");

    // Column names come from the pipe's row record type, so colIndexes index into that type.
    RecordDataType pipeRowType = (RecordDataType)((RecordDataType)pipeElement.getDataType()).getElementType(3);

    for (int i = 0 ; i < colIndexes.length ; i++)
    {
      if (i != 0)
        buf.append(", ");
      buf.append(pipeRowType.getElementName(colIndexes[i]));
    }

    buf.append(") ");
    // The SQL expression is printed in preference to the cursor name when both are set.
    if (this.sqlExpr != null)
    {
      this.sqlExpr.appendToBuf(buf, level + 1, verbose);
    }
    else if (cursorIndex > 0)
    {
      buf.append(this.rootProc.getVariablesDataType().getElement(cursorIndex).getQualifiedName());
      if (verbose)
        buf.append("@" + cursorIndex);
    }
    else
    {
      for (int i = 0; i < valueExprs.length; i++)
      {
        if (i != 0)
          buf.append(", ");
        buf.append("(");
        for (int j = 0; j < valueExprs[i].length; j++)
        {
          if (j != 0)
            buf.append(", ");
          valueExprs[i][j].appendToBuf(buf, level + 1, verbose);
        }
        buf.append(")");
      }
    }
    buf.append(";");
  }

  /**
   * Set the SQL Expression used in this step.
   *
   * @param expression the SQL expression
   */
  public void setSqlExpr(SQLExpression expression)
  {
    this.sqlExpr = expression;
  }
}
