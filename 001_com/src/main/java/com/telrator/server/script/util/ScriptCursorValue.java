/*
 * Represents a script cursor variable as a four-element struct value whose first three elements
 * (open flag, row count, found flag) are linked to the values of a shared ReferenceCursor that
 * wraps the real TableCursor. A query expression is attached first. open then runs it as an SQL
 * request, wraps the result (in a ResettableCursor when scrolling) and either checks or adopts the
 * row type. next reads rows through the reference cursor, while execute runs a non-query command
 * and fills the three elements itself. Copying one cursor value into another shares the
 * ReferenceCursor and raises its reference count, and each method that drops a reference cursor
 * lowers it. Methods that call decrementReference, cancel, close or next on a cursor make that
 * call after leaving the object's lock.
 */
package com.telrator.server.script.util;

import com.telrator.cdms.services.parser.Command;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.internal.TreeValue;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.cursors.ResettableCursor;
import com.telrator.server.qe.QueryResult;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;

public class ScriptCursorValue
extends TreeValue {
	
	 // A cursor is a struct typed one like this:
    // {
    //    ISOPEN     BOOLEAN
    //    ROWCOUNT   INTEGER
    //    FOUND      BOOLEAN
    //    ROWTYPE    row type of the cursor
 	//}
	//first three are the 'reference' elements,
	//linked to the values of the reference cursor.
	
    // constants for the element index in the row type
	public static final int OPEN_INDEX = 0;
	public static final int NUMROWS_INDEX = 1;
	public static final int FOUND_INDEX = 2;
	public static final int ROWTYPE_INDEX = 3;
	// query expression...
	protected SQLExpression queryExpr;
	// This cursor's reference to the underlying data source
	protected ReferenceCursor refCursor;
	// The cursor of the data source itself
	protected TableCursor realCursor;
	// For keeping copy of underlying cursors types...
	protected RecordDataType cursorType;
	/**
	 * False when the declared row type has no elements. An untyped cursor takes its row type from
	 * whatever cursor is later attached, opened or copied in.
	 */
	protected boolean typed;
	/**
	 * Set by open and execute to the request they create, before it runs, so it also points at a
	 * request that failed.
	 */
	protected Request lastRequest;
	/**
	 * Both counters are bumped before the request executes, so they count failed attempts too.
	 */
	protected int openCount;
	protected int execCount;
	
	/**
	 * Set on every close from its argument. close(true) blocks later opens, and a later plain
	 * close() allows them again.
	 */
	private boolean isScriptClosed;

	public ScriptCursorValue(ScriptDataType dataType) {
		super(dataType);

		initializeElements();

		// Element 3 of the struct must itself be a RecordDataType, which is the layout
		// ScriptDataTypeFactory builds for cursor and pipe types.
		cursorType = (RecordDataType) ((RecordDataType) dataType).getElementType(ROWTYPE_INDEX);

		// if a cursor is declared without a row type it is untyped; the row type
		// gets set later, e.g. when the cursor is opened.
		typed = true;
		if (cursorType.getNumElements() == 0) {
			typed = false;
		}
	}

    /**
     * Gives a new query a fresh, unopened ReferenceCursor, so the state elements are linked even
     * before open. open later fills that same reference cursor instead of replacing it.
     */
    public void setQueryExpression(SQLExpression expr) {
    	this.queryExpr = expr;

    	initializeElements();

        refCursor = new ReferenceCursor(null);

        // Link up the three elements...
        setActualValue(0, refCursor.getOpenValue());
        setActualValue(1, refCursor.getNumRowsValue());
        setActualValue(2, refCursor.getFoundValue());
	}

    synchronized public void clearQueryExpression() {
    	this.queryExpr = null;
	}

    /**
     * Returns null for a null value. It throws when a query is set but nothing has been opened.
     * Each call builds a new type wrapper over the shared reference cursor without changing its
     * reference count.
     */
    synchronized public TableCursor getTableCursor() {
    	if (isNull()) {
    		return null;
    	}

    	if (refCursor != null && refCursor.hasCursor()) {
    		return new TypeWrapCursor(cursorType, refCursor);
    	} else {
    		throw new ScriptException(1900014);
    	}
    }

    synchronized public ReferenceCursor getRefCursor() {
    	if (isNull()) {
    		return null;
    	}

    	return refCursor;
    }

    /**
     * Same as getTableCursor, but takes one more reference on the shared cursor, so it counts one
     * extra holder besides this value.
     */
    synchronized public TableCursor getTableCursorAndIncrementReference() {
    	if (isNull()) {
    		return null;
    	}

    	if (refCursor != null && refCursor.hasCursor()) {
    		refCursor.incrementReference();
    		return new TypeWrapCursor(cursorType, refCursor);
    	} else {
    		throw new ScriptException(1900014);
    	}
    }

    synchronized public TableCursor getRealTableCursor() {
    	return realCursor;
    }

    /**
     * Passing the cursor already held returns at once, so reference counts are untouched. Passing
     * null empties the value. Any other cursor gets a new ReferenceCursor, and the old one is
     * decremented only after the lock is released.
     */
    public void setRealTableCursor(TableCursor cursor) {
    	ReferenceCursor cursorToDecrement = null;
    	synchronized (this) {
    		if (realCursor == cursor) {
    			return;
    		}

        	// At this point we should just be changing the inner cursor
        	// Remember to free the current reference if there is one.
        	if (refCursor != null) {
        		cursorToDecrement = refCursor;
        	}

        	if (cursor == null) {
        		queryExpr = null;
        		realCursor = null;
        		refCursor = null;
        		initializeElements();
        	} else {
        		realCursor = cursor;
        		refCursor = new ReferenceCursor(cursor);

        		initializeElements();

        		// Link up the three elements...
                setActualValue(0, refCursor.getOpenValue());
                setActualValue(1, refCursor.getNumRowsValue());
                setActualValue(2, refCursor.getFoundValue());
        	}

        	// If typed, leave the row type as it is.
        	if (!typed && cursor != null) {
    			RecordDataType rdt = cursor.getDataType();
    			// For an untyped cursor the row type is rebuilt from zero, growing by one element
    			// per source column. A three-column cursor grows it 0, 1, 2, 3, and each new
    			// element is copied from the matching column.
    			cursorType.setNumElements(0);
	    	    for (int i = 0; i < rdt.getNumElements(); i++) {
	        		 cursorType.setNumElements(cursorType.getNumElements() + 1);
	        		 RecordElement element = cursorType.getElement(cursorType.getNumElements() - 1);
	        		 element.copyFrom(rdt.getElement(i));
	        		 element.setName(element.getName());
	                 element.setDataType(element.getDataType());
	        	}
    		}
    	}

    	if (cursorToDecrement != null) {
    		cursorToDecrement.decrementReference();
    	}
    }

    /**
     * Does not change the typed flag, which was fixed in the constructor.
     */
    public void setCursorType(RecordDataType dataType) {
		cursorType = dataType;
	}

	public Request getLastRequest() {
		return lastRequest;
	}

	public int getOpenCount() {
		return openCount;
	}

	public int getExecCount() {
		return execCount;
	}

	public Value isOpen() {
		return getValue(OPEN_INDEX);
	}

	public Value getRowCount() {
		return getValue(NUMROWS_INDEX);
	}

	public Value isFound() {
		return getValue(FOUND_INDEX);
	}

	public Value[] createValueArray() {
		return cursorType.createValueArray();
	}

	/**
	 * Checks run in this order: the script was closed (1900006), the cursor is still open
	 * (1900002), no query is set (1900021), and the prepared command is not a query (1900004).
	 */
	public synchronized void open(Request qContext, TransactionContext cContext, ScriptVariables vars,
			boolean isScrolling) {
		if (isScriptClosed) {
			throw new ScriptException(1900006);
		}

		if (realCursor != null && refCursor != null && !refCursor.isClosed()) {
			throw new ScriptException(1900002);
		}

		if (queryExpr == null) {
			throw new ScriptException(1900021);
		}

		Command cmd = queryExpr.getPreparedCommand(qContext, cContext, vars);
		if (!(cmd instanceof QueryExpression)) {
			throw new ScriptException(1900004);
		}

    	// create and execute the query
    	RequestManager sqlManager = RequestManager.Provider.getInstance();
		SqlRequest req = sqlManager.createSqlRequest(qContext, cContext, cmd);

        lastRequest = req;
    	openCount++;
    	// If execute throws, the request is closed as failed and the exception propagates, leaving
    	// realCursor and refCursor unchanged.
    	boolean executed = false;
    	try {
    		req.execute();
    		executed = true;
    	} finally {
    		if (!executed) {
    			req.close(Request.REQUEST_STATUS_FAILED);
    		}
    	}

    	realCursor = req.getResultCursor();

    	// If we're scrolling open a new scrolling cursor over it.
		if (isScrolling) {
			// The cast requires the request's result cursor to be a QueryResult.
			realCursor = new ResettableCursor(realCursor, null, ((QueryResult) realCursor).getQueryExecutionContext(), false, false, false,  1);
		}


    	// Now open the reference cursor...
    	refCursor.setRequest(req);
    	refCursor.setTableCursor(realCursor);

    	// Link up the three elements...
        setActualValue(0, refCursor.getOpenValue());
        setActualValue(1, refCursor.getNumRowsValue());
        setActualValue(2, refCursor.getFoundValue());

    	// A typed cursor must match the result column for column. A declared row (A, B) against a
    	// three-column result throws 1900019. Otherwise each declared type must be assignable from
    	// the result type at the same position, or 1900020 is thrown. Column names are not
    	// compared.
    	if (!typed) {
    		// If this one is NOT typed then we'll assume the cursor row type
        	// for the one underlying this... This way variable@rowtype can
        	// then be used.
    		cursorType = refCursor.getDataType();
    	} else {
    		RecordDataType dt = refCursor.getDataType();
    		if (cursorType.getNumElements() != dt.getNumElements()) {
    			throw new ScriptException(1900019);
    		}

    		for (int i = 0; i < cursorType.getNumElements(); i++) {
    			if (!DataTypeComparator.isAssignableFrom(
    					cursorType.getElementType(i), dt.getElementType(i))) {
    				throw new ScriptException(1900020,
    						cursorType.getElementName(i), JdbcDataTypes.getBestJdbcDataTypeName(cursorType.getElementType(i)),
    						dt.getElementName(i), JdbcDataTypes.getBestJdbcDataTypeName(dt.getElementType(i)), "");
    			}
    		}
    	}
    }

    /**
     * Takes the reference cursor under the lock but fetches outside it, so a slow fetch does not
     * block other calls on this value. Throws 1900003 when nothing is open.
     */
    public boolean next(Value[] values) {
    	TableCursor tc = null;
    	synchronized (this) {
    		if (refCursor == null ||
        		 !refCursor.hasCursor()) {
        		throw new ScriptException(1900003);
        	}

    		tc = refCursor;
    	}

    	return tc.next(values);
    }

    /**
     * Only for commands that are not queries, and only while no real cursor is attached. An update
     * that touches 0 rows leaves ROWCOUNT at 0 and FOUND false, while 5 rows gives 5 and true.
     */
    public synchronized void execute(Request qContext, TransactionContext cContext, ScriptVariables vars) {
    	if (realCursor != null) {
    		throw new ScriptException(1900002);
    	}

    	Command cmd = queryExpr.getPreparedCommand(qContext, cContext, vars);
		if (cmd instanceof QueryExpression) {
			throw new ScriptException(1900005);
		}

    	// create and execute the query
    	SqlRequest req = null;
    	try {
        	RequestManager sqlManager = RequestManager.Provider.getInstance();
    		req = sqlManager.createSqlRequest(qContext, cContext, cmd);
        	
    		lastRequest = req;
    		execCount++;
    		req.execute();

    		// These writes go through getValue, so while the elements are linked they land in the
    		// reference cursor's values.
    		getValue(OPEN_INDEX).setBoolean(false);
    		getValue(NUMROWS_INDEX).setInteger(req.getNumRowsAffected(), true);

    		if (getValue(NUMROWS_INDEX).getInteger() > 0) {
    			getValue(FOUND_INDEX).setBoolean(true);
    		} else {
    			getValue(FOUND_INDEX).setBoolean(false);
    		}

    		req.close(Request.REQUEST_STATUS_SUCCESS);
         } catch (Throwable t) {
        	 // On any failure the request is closed as failed, ROWCOUNT and FOUND become null,
        	 // unchecked throwables are rethrown as they are, and checked ones are wrapped in a
        	 // RuntimeException.
        	 if (req != null) {
         		req.close(Request.REQUEST_STATUS_FAILED);
         	 }

        	 getValue(NUMROWS_INDEX).setNull();
        	 getValue(FOUND_INDEX).setNull();

             // rethrow it
             if (t instanceof RuntimeException) {
                 throw (RuntimeException) t;
             }
             if (t instanceof Error) {
                 throw (Error) t;
             }
             throw new RuntimeException(t);
         }
    }

    /**
     * Silently ignored when there is no reference cursor to attach the request to.
     */
    synchronized public void addProcedureRequest(ProcedureRequestValue request) {
    	if (refCursor != null) {
    		refCursor.addReferenceRequest(request.getReferenceRequest());
    	}
    }

    /**
     * Does nothing unless a real cursor is attached. The shared reference cursor is preferred over
     * the raw one, and the cancel itself runs outside the lock.
     */
    public void cancel() {
    	TableCursor cursorToCancel = null;
    	synchronized (this) {
    		if (realCursor == null) {
    			return;
    		}

    		if (refCursor != null) {
    			cursorToCancel = refCursor;
    		} else {
        		cursorToCancel = realCursor;
        	}
        }

        if (cursorToCancel != null) {
        	cursorToCancel.cancel();
        }
    }

    public void close() {
    	close(false);
    }

    /**
     * Closes the shared reference cursor itself rather than decrementing it. When a query remains,
     * a fresh unopened reference cursor is built so the value can be reopened. Otherwise the
     * elements are reset.
     */
    public void close(boolean scriptClosing) {
    	TableCursor cursorToClose = null;
    	synchronized (this) {
    		isScriptClosed = scriptClosing;

    		if (realCursor == null) {
    			return;
    		}

    		if (refCursor != null) {
    			cursorToClose = refCursor;
    		} else {
        		cursorToClose = realCursor;
        	}

        	realCursor = null;
        	refCursor = null;

        	if (queryExpr != null) {
        		setQueryExpression(queryExpr);
        	} else {
        		initializeElements();
        	}
        }

        if (cursorToClose != null) {
        	cursorToClose.close();
        }
    }

    /**
     * Looks only at realCursor, so a value with a query but no opened cursor counts as closed.
     */
    synchronized public boolean isClosed() {
    	return realCursor == null;
    }

    /**
     * Gives, for example, "CURSOR FOR <sql> {ISOPEN=..., ROW_COUNT=..., FOUND=...}", leaving out
     * the FOR part when no query is set.
     */
    public String toString() {
    	StringBuffer buf = new StringBuffer();
    	buf.append("CURSOR");
    	if (queryExpr != null) {
        	buf.append(" FOR ");
            buf.append(queryExpr.getSqlString());
        }
    	buf.append(" {ISOPEN=");
    	buf.append(getValue(OPEN_INDEX));
    	buf.append(", ROW_COUNT=");
    	buf.append(getValue(NUMROWS_INDEX));
    	buf.append(", FOUND=");
    	buf.append(getValue(FOUND_INDEX));
    	buf.append("}");
    	return buf.toString();
    }

    /**
     * Accepts only struct values of the cursor or pipe subtype. Anything else, and a null source,
     * makes this value null.
     */
    public void copyFrom(Value value) {
        if (value.getBaseType() == 4098 &&
        	(value.getSubType() == ScriptDataType.VALUE_SUBTYPE_CURSOR ||
        		value.getSubType() == ScriptDataType.VALUE_SUBTYPE_PIPE)) {
        	if (value.isNull()) {
        		setNull();
        	} else {
        		ReferenceCursor oldReference = null;
        		synchronized (this) {
        		if (elements == null) {
				    initializeElements();
			    }

        		// Free the old reference cursor if there is one.
        		if (refCursor != null) {
        			oldReference = refCursor;
        		}

        		// The source must be a ScriptCursorValue or a subclass, otherwise this cast throws
        		// ClassCastException.
        		ScriptCursorValue other = (ScriptCursorValue) value;

        		// Without a shared reference cursor, the source's three state values are copied
        		// instead of linked.
        		if (other.refCursor != null) {
        			if (typed) {
        				// verify...
        				RecordDataType dt = other.refCursor.getDataType();
        				if (dt != null) {
        	        		if (cursorType.getNumElements() != dt.getNumElements()) {
        	        			throw new ScriptException(1900019);
        	        		}

        	        		for (int i = 0; i < cursorType.getNumElements(); i++) {
        	        			if (!DataTypeComparator.isAssignableFrom(
        	        					cursorType.getElementType(i), dt.getElementType(i))) {
        	        				throw new ScriptException(1900020,
        	        						cursorType.getElementName(i), JdbcDataTypes.getBestJdbcDataTypeName(cursorType.getElementType(i)),
        	        						dt.getElementName(i), JdbcDataTypes.getBestJdbcDataTypeName(dt.getElementType(i)), "");
        	        			}
        	        		}
        				}
        			} else {
        				cursorType.setNumElements(0);
	        			for (int i = 0; i < other.cursorType.getNumElements(); i++) {
	        				cursorType.setNumElements(cursorType.getNumElements() + 1);
	        				RecordElement element = cursorType.getElement(cursorType.getNumElements() - 1);

	        				element.copyFrom(other.cursorType.getElement(i));
	        				element.setName(element.getName());
	        				element.setDataType(element.getDataType());
	        			}
        			}

        			this.refCursor = other.refCursor;
            		// The increment happens before the old reference is decremented after the
            		// lock. So copying a value that shares this same reference cursor never drops
            		// its count to zero along the way.
            		this.refCursor.incrementReference();

            		// Link up the three elements...
                    setActualValue(0, refCursor.getOpenValue());
                    setActualValue(1, refCursor.getNumRowsValue());
                    setActualValue(2, refCursor.getFoundValue());
        		} else {
        			getValue(0).copyFrom(other.getValue(0));
        			getValue(NUMROWS_INDEX).copyFrom(other.getValue(NUMROWS_INDEX));
        			getValue(FOUND_INDEX).copyFrom(other.getValue(FOUND_INDEX));
        		}

        		this.queryExpr = other.queryExpr;
        		this.realCursor = other.realCursor;
        		}

        		// Free the old reference cursor if there is one.
        		if (oldReference != null) {
        			oldReference.decrementReference();
        		}
        	}

            return;
        }

        setNull();
	}

    /**
     * refCursor is not considered, so a value holding only a reference cursor still counts as
     * null.
     */
    synchronized public boolean isNull() {
    	return queryExpr == null && realCursor == null;
    }

  /**
   * Releases this value's reference on the underlying cursor
   * without clearing the value itself. Use with caution.
   */
  public void releaseReference() {
    	ReferenceCursor cursorToDecrement = null;
    	synchronized (this) {
    		if (refCursor != null) {
    			cursorToDecrement = refCursor;
    		}
    	}

    	if (cursorToDecrement != null) {
    		cursorToDecrement.decrementReference();
    	}
   }

    /**
     * Clears the query, both cursors and the elements, then decrements the dropped reference
     * cursor outside the lock.
     */
    public void setNull() {
        	ReferenceCursor cursorToDecrement = null;
        	synchronized (this) {
        		// Free the old reference cursor if there is one.
        		
        		if (refCursor != null) {
        			cursorToDecrement = refCursor;
        		}

        		queryExpr = null;
        		realCursor = null;
        		refCursor = null;

        		initializeElements();
        	}

        	if (cursorToDecrement != null) {
        		cursorToDecrement.decrementReference();
        	}
	}

    /**
     * Keys the same way isNull does: every null value hashes alike, and otherwise the query's hash
     * takes precedence over the cursor's.
     */
    public int fastHash() {
    	if (queryExpr == null && realCursor == null) {
    		return "[NULL]".hashCode();
    	} else if (queryExpr != null) {
    		return queryExpr.hashCode();
    	} else {
    		return realCursor.hashCode();
    	}
	}

    /**
     * Creates fresh element values from the struct type, which unlinks the three state elements
     * from any reference cursor.
     */
    protected void initializeElements() {
    	setActualValues(((RecordDataType) dataType).createValueArray());
	}

	/**
	 * Acts on the raw real cursor, which is a ResettableCursor when the cursor was opened for
	 * scrolling. On success it sets FOUND to null and ROWCOUNT to 0.
	 */
	public boolean reset() {
		
		TableCursor c = this.getRealTableCursor();
		if (!c.isResettable()) {
			return false;
		}
			
		c.reset();
	
		isFound().setNull();
	
		getRowCount().setInteger(0, false);
	
	
		return true;
	}
	
   }
