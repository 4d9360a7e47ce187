/*
 * Wraps a write-only PIPE cursor for script variables: open builds a PipeCursor and a
 * ReferenceCursor around it, and rows are then pushed with insertRow until finishInserting.
 * Reading, executing and attaching a query or an external cursor all throw
 * UnsupportedOperationException. The three record fields (open flag, row count, found) are bound
 * to the reference cursor's live values, and copyFrom shares that reference cursor between
 * variables, counting references as it switches.
 */
package com.telrator.server.script.util;

import com.telrator.common.script.ScriptException;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.cursors.PipeCursor;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;

public class ScriptPipeValue extends ScriptCursorValue
{

    public ScriptPipeValue(ScriptDataType dataType)
    {
        super(dataType);
    }

    /**
     * {@inheritDoc}
     * <p>This function cannot be called for this cursor type.
     */
    @Override
    public void setQueryExpression(SQLExpression expr) {
        throw new UnsupportedOperationException("PIPE variables cannot have a query expression set on them.");
    }

    /**
     * {@inheritDoc}
     * <p>This function cannot be called for this cursor type.
     */
    @Override
    public void setRealTableCursor(TableCursor cursor) {
        throw new UnsupportedOperationException("PIPE variables cannot have a cursor set on them.");
    }

    /**
     * Forwards the exception to the reference cursor; it does nothing when this variable holds no
     * reference cursor.
     */
    public void setException(RuntimeException ex)
    {
        if (refCursor != null)
        {
            refCursor.setException(ex);
        }
    }
    
    /**
     * A second open raises 1900002, CursorAlreadyOpenException in the exception name table. The
     * query context gets the request's memory info before the PipeCursor is built, and fields 0 to
     * 2 are then bound to the reference cursor's values rather than copied.
     */
    public synchronized void open(Request request, TransactionContext tcontext, ScriptVariables vars, boolean isScrolling)
    {
        if (realCursor != null) {
            throw new ScriptException(1900002);
        }
        QueryExecutionContext qcontext = vars.getQueryContext();
        qcontext.setMemoryResourceInfo(request.getMemoryInfo());
        realCursor = new PipeCursor(null, cursorType, null, qcontext, false, -1);
        refCursor = new ReferenceCursor(realCursor);
        setActualValue(0, refCursor.getOpenValue());
        setActualValue(1, refCursor.getNumRowsValue());
        setActualValue(2, refCursor.getFoundValue());

    }
    
    public synchronized boolean next(Value[] values)
    {
        throw new UnsupportedOperationException("PIPE variables cannot read from");

    }
   
    public synchronized void execute(TransactionContext tcontext, ScriptVariables vars)
    {
        throw new UnsupportedOperationException("PIPE variables cannot be executed");
    }

    /**
     * Reports false instead of failing when the pipe is not open.
     */
    public boolean canInsert()
    {
        if (realCursor == null) {
            return false;
        }
        return ((PipeCursor)realCursor).canInsert();
    }

    /**
     * Raises 1900003, CursorNotOpenException, when not open; otherwise returns the PipeCursor's
     * result.
     */
    public boolean insertRow(Value[] values)
    {
        if (realCursor == null) {
            throw new ScriptException(1900003);            
        }
        return ((PipeCursor)realCursor).insertRow(values);
    }

    public void finishInserting()
    {
        if (realCursor == null) {
            throw new ScriptException(1900003);         
        }
        ((PipeCursor)realCursor).finishInserting();
    }

    
    /**
     * Shows only the three status fields, never row data.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("PIPE ");
        buf.append(" {ISOPEN=");
        buf.append(getValue(0));
        buf.append(", ROW_COUNT=");
        buf.append(getValue(1));
        buf.append(", FOUND=");
        buf.append(getValue(2));
        buf.append("}");
        return buf.toString();
    }
    
    public void copyFrom(Value value)
    {
        // only PIPE values (special base type 4098, subtype 4229) are copied
        if (value.getDataType() == null || value.getBaseType() != 4098 || value.getSubType() != 4229) {
            setNull();
            return;
        } else if (value.isNull()) {
            setNull();
            return;
        }
        if (elements == null) initializeElements();
        // The source's reference cursor is incremented before the old one is decremented, so
        // copying a pipe onto itself never lets the count reach zero in between.
        ReferenceCursor oldReference = null;
        if (refCursor != null) {
            oldReference = refCursor;            
        }
        ScriptPipeValue other = (ScriptPipeValue )value;
        if (other.refCursor != null) {
            refCursor = other.refCursor;
            refCursor.incrementReference();
            setActualValue(0, refCursor.getOpenValue());
            setActualValue(1, refCursor.getNumRowsValue());
            setActualValue(2, refCursor.getFoundValue());
        } else {
            refCursor = null;
            getValue(0).copyFrom(other.getValue(0));
            getValue(1).copyFrom(other.getValue(1));
            getValue(2).copyFrom(other.getValue(2));
        }
        cursorType = other.cursorType;
        // The PipeCursor object is shared with the source, so inserts through either variable
        // reach the same cursor.
        realCursor = other.realCursor;
        if (oldReference != null) {
            oldReference.decrementReference();
        }
    }
    
    /**
     * An open pipe is told to finish inserting before the parent class clears the value.
     */
    public void setNull()
    {
        if (refCursor != null) {
            ((PipeCursor)realCursor).finishInserting();
        }
        super.setNull();
    }
    

}
