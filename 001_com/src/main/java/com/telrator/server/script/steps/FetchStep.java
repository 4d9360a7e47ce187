package com.telrator.server.script.steps;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.common.script.ScriptException;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.ScriptCursorValue;
import com.telrator.server.script.util.VariableIndexer;

import java.util.List;

/**
 * A <code>FetchStep</code> object represents a statement for fetching rows from
 * a cursor, such as:
 * 
 * <pre> FETCH cursor_1 INTO var_1, var_2, var_3; </pre>
 */
public class FetchStep extends ScriptStep
{
  /**
   * FETCH statement step; all fetching goes through the static internalFetch, which ForStep and
   * InsertIntoPipeStep also call.
   */
  static Logger logger = Logger.getLogger(FetchStep.class.getName());

  protected int cursorIndex;
  /**
   * Each element is itself a List index path resolved through VariableIndexer, not a plain
   * Integer.
   */
  protected List varIndexes;
  /**
   * Only 0 (fetch from the current position) and 1 (reset the cursor first) are accepted; any
   * other value is rejected by internalFetch when the step runs, not when it is set.
   */
  protected int fetchOrientation;

  public FetchStep()
  {
    super();
  }

  public FetchStep(int cursorIndex, List varIndexes)
  {
    this.cursorIndex = cursorIndex;
    this.varIndexes = varIndexes;
  }
  
  /**
   * Set the variable index of the cursor to fetch. 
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
   * Set the variable indexes of the variables to fetch into. 
   * 
   * @param indexes  a List of variable indexes
   */
  public void setTargetVarIndexes(List indexes)
  {
    this.varIndexes = indexes;
  }

  /**
   * The boolean result is not used here: failures are already recorded in the unhandled-exception
   * value, and the variables are printed either way.
   */
  public void invoke(Request request, TransactionContext tcontext, ScriptVariables vars)
  {
    internalFetch(request, tcontext, vars, cursorIndex, varIndexes, null, null, fetchOrientation, false);
    printVariables(request, tcontext, vars, varIndexes);
  }

  /**
   * An internal call that does a cursor fetch. If the variables are null,
   * then the columns and values must be specified.
   *
   * @param request the request processor.
   * @param tcontext the current transaction context.
   * @param vIndexes the variable indexes.
   * @param colIndexes the column indexes.
   * @param values the target values.
   * @param fetchOrientation the orientation of the fetch
   */
  public static boolean internalFetch(Request request, TransactionContext tcontext, ScriptVariables vars,
                                      int cIndex, List vIndexes, int[] colIndexes, Value[] values, int fetchOrientation, boolean isSelectInto)
  {
    // Returns false only after recording an exception in vars. It returns true when a row was
    // assigned, when the cursor was already exhausted, or when next produced no row, so callers
    // must read the cursor's found flag to tell these apart. A finished transaction context is
    // rejected before the cursor is touched.
    if (tcontext.isFinished()) {
        vars.getUnhandledExceptionValue().newException(1900012);
        return false;
    }

    ScriptCursorValue scv = (ScriptCursorValue)vars.getValue(cIndex);

    Value open = scv.isOpen();
    // A null open flag counts as closed.
    if ( open.isNull() || (! open.getBoolean()))
    {
        vars.getUnhandledExceptionValue().newException(1900003, vars.getQualifiedName(cIndex));
        return false;
    }

    Value found = scv.isFound();
    boolean status = true;

    switch (fetchOrientation)
    {
      case 0:
        // do nothing.
        break;

      case 1:
        // rewind the cursor before fetching
        status = scv.reset();
        break;

      default:
        // An unknown orientation is thrown as a Java exception rather than recorded as a script
        // exception.
        throw new IllegalArgumentException(Integer.toString(fetchOrientation));
    }

    if ( ! status)
    {
        int errorCode = 1900039;
        vars.getUnhandledExceptionValue().newException(errorCode, vars.getQualifiedName(cIndex));
        return false;
    }

    // If the last time we fetched there was not set to null, and that
    // value was false, then don't fetch, since we are at the end of
    // the result set.
    if (( ! found.isNull()) && ( ! found.getBoolean()))
      return true;

    // The row array comes from the cursor, so its length is the cursor's column count.
    Value[] row = scv.createValueArray();

    // When next yields no row, nothing is assigned and true is returned.
    if (scv.next(row))
    {
        RuntimeException exception = null;

        // If we have variable indexes, do an assignment from the
        // row values to the variable values.
        if (vIndexes != null)
        {
            Value var;

            // Assign from cursor to target
            // Special handling for 1 to many variable assignment (single record target)
            if ((vIndexes.size() == 1) &&
                    (vars.getValue(VariableIndexer.getRootIndex((List)vIndexes.get(0))).getBaseType()
                            == 4098) &&
                            (VariableIndexer.getNumIndexes((List)vIndexes.get(0)) == 1))
            {
                // Taken only for exactly one target whose path has one level and whose root
                // variable has base type 4098. The row's columns then fill that variable's
                // elements by position.
                Value targetRow = vars.getValue(VariableIndexer.getRootIndex((List)vIndexes.get(0)));

                // targetRow will be null for any uninitialized rowtype variable
                if (targetRow.isNull()) {
                    targetRow.setValues(((RecordDataType)targetRow.getDataType()).createValueArray());
                }

                // Bounded by the record's element count, not by row.length. Any RuntimeException
                // from the copy, including an index past the end of row, stops the loop and is
                // reported after it.
                for (int i = 0 ; i < targetRow.getNumElements() ; i++)
                {
                    try
                    {
                        Value v = targetRow.getValue(i);
                        v.copyFrom(row[i]);
                        v.validate(true);
                    }
                    catch (RuntimeException ex)
                    {
                        exception = ex;
                        // The first failure stops assignment; elements already copied keep their
                        // new values.
                        break;
                    }
                }
            }

            // The first case can occur because both a one-to-many
            // assignment, and a scalar list is passed to the
            // variable index.  This may seem odd but the select into
            // statement is also used for when BEGIN/END blocks are
            // attached to the end of a SELECT statement.  In that
            // case the rule is that there is only one variable in
            // the variable list and it is a record, however, if the
            // first field is a record, and has the same length as the
            // select arguments (this is a one-to-one scalar
            // assignment), then it must STILL perform a one-to-one
            // scalar assignment.  This seems counterintuitive.
            else 
            {
                // If target is open, and this is for a SELECT ... INTO,
                // Then lengths may not be equal
                if ( ( !isSelectInto ) &&( vIndexes.size() != row.length))
                {
                    // The count check runs before any assignment, so on mismatch no target
                    // changes. SELECT ... INTO skips this check, and the loop below then reads
                    // row[i] by position for every target.
                    ScriptException se = new ScriptException(1910106,
                            new Integer(row.length),
                            new Integer(vIndexes.size()),
                    "");
                    vars.getUnhandledExceptionValue().newException(1900011, se);
                    return false;
                }

                for (int i = 0 ; i < vIndexes.size() ; i++)
                {
                    List index = (List)vIndexes.get(i);
                    try
                    {
                        var = VariableIndexer.getValue(index, request, tcontext, vars, true);
                        var.copyFrom(row[i]);
                        var.validate(true);
                    }
                    catch (RuntimeException ex)
                    {
                        exception = ex;
                        // The first failure stops assignment; earlier targets keep their new
                        // values.
                        break;
                    }
                }
            }
        } // end-if variable indexes exist
        else
        {
            // Assign from cursor to target
            for (int i = 0 ; i < colIndexes.length ; i++)
            {
                try
                {
                    // Column i of the row goes to values[colIndexes[i]]. For example, colIndexes
                    // {2, 0} puts row[0] in values[2] and row[1] in values[0]. This path requires
                    // colIndexes and values whenever vIndexes is null.
                    Value v = values[colIndexes[i]];
                    v.copyFrom(row[i]);
                    v.validate(true);
                }
                catch (RuntimeException ex)
                {
                    exception = ex;
                    break;
                }
            } // end-for each cursor row value
        } // end-if values

        // All three assignment paths report their first failure the same way, with code 1900011.
        if (exception != null)
        {
        	vars.getUnhandledExceptionValue().newException(1900011, exception);
        	return false;
        }
    } // end-if fetch cursor
    return true;
  }

  /* This gets called at transaction context exit time */
  public void close(TransactionContext tcontext, ScriptVariables vars)
  {
    // Runs at transaction context exit. A close failure is logged and not rethrown.
    try
    {
      ((ScriptCursorValue)vars.getValue(cursorIndex)).close();
    }
    catch (CompositeRuntimeException ex)
    {
      logger.log("Ignoring exception on cursor close:");
      logger.log(ex);
    }
  }

  public void appendToBuf(StringBuffer buf, int level, boolean verbose)
  {
    buf.append("FETCH ");

    // Requires rootProc to be set, since names are looked up in its variables type.
    buf.append(this.rootProc.getVariablesDataType().getElement(cursorIndex).getQualifiedName());

    if (verbose)
      buf.append("@" + cursorIndex);

    buf.append(" INTO ");

    for (int i = 0 ; i < varIndexes.size() ; i++)
    {
      List index = (List)varIndexes.get(i);
      if (i != 0)
        buf.append(", ");

      // Only the root variable of each target path is printed, so an indexed target shows as the
      // whole variable.
      RecordElement elem = this.rootProc.getVariablesDataType().getElement(VariableIndexer.getRootIndex(index));
      buf.append(elem.getQualifiedName());
    }

    buf.append(";");
  }

  /**
   * Set the fetch orientation.
   *
   * @param fetchOrientation the orientation.
   */
  public void setFetchOrientation(int fetchOrientation)
  {
    // Not checked here; internalFetch rejects unsupported values.
    this.fetchOrientation = fetchOrientation;
  }
}
