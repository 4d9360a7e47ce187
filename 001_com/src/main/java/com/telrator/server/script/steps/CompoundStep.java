package com.telrator.server.script.steps;

import com.telrator.common.logging.Logger;
import com.telrator.data.DataType;
import com.telrator.data.Value;
import com.telrator.server.repository.Procedure;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.request.TransactionWorkUnit;
import com.telrator.server.script.ScriptInstance;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.ProcedureRequestValue;
import com.telrator.server.script.util.ReferenceCursor;
import com.telrator.server.script.util.ReferenceRequest;
import com.telrator.server.script.util.SQLExpression;
import com.telrator.server.script.util.ScriptCursorValue;
import com.telrator.server.script.util.ScriptExceptionValue;
import com.telrator.server.script.util.TransactionValue;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents a BEGIN ... END block of procedural steps,
 * including its local data items, exception handlers and an optional
 * independent transaction.
 */
public class CompoundStep extends ScriptStep {
	
	static Logger logger = Logger.getLogger(CompoundStep.class.getName());
	
	public static final String EXCEPTION_ELSE_NAME = "[[ELSE]]";
	public static final String LOCAL_EXCEPTION_INDEX_NAME_PREFIX = "[[";
	public static final String LOCAL_EXCEPTION_INDEX_NAME_SUFFIX = "]]";
	
	/**
	 * The first step in this block.
	 */
	protected ScriptStep firstStep;
	
	/**
	 * List of the local variable indexes. These are index into
	 * the ScriptVariables where the values are stored.
	 */
	protected int[] localVarIndexes;

	/**
	 * List of the local cursor indexes. These are index into
	 * the ScriptVariables where the cursor values are stored.
	 */
	protected int[] localCursorIndexes;

	
	/**
	 * Local value expressions for defining cursors and array value.
	 * This array parallels the localCursorIndexes array (item for item).
	 */
	protected SQLExpression[] sqlExprs;

	
	/**
	 * Local cursor types for cursors and array values.
	 * This array parallels the localCursorIndexes array (item for item).
	 * The sqlExprs take precedence. Either one could be null on any item.
	 */
	protected DataType[] cursorTypes;
	
	/**
	 * WHEN clause handlers, keyed by the exception name.
	 */
	protected Map exceptionMap;
	
	/**
	 * Index of exception object that was caught by this block (0 if no
	 * exception handler).
	 */
	protected int exceptionIndex;
	
	/**
	 * Transaction settings
	 */
	protected int transactionSettings;
	
	/**
	 * Transaction variable index.
	 */
	protected int transactionIndex;
	
	
	/**
	 * Construct the empty step.
	 */
	public CompoundStep() {
	}
	
	/**
	 * Construct the step with local names and types.
	 */
	public CompoundStep(ScriptStep firstStep, int[] localVarIndexes,
			int[] localCursorIndexes, SQLExpression[] sqlExprs,
			DataType[] cursorTypes, int exceptionIndex,
			int transactionSettings, int transactionIndex) {
		super();
		this.firstStep = firstStep;
		this.localVarIndexes = localVarIndexes;
		this.localCursorIndexes = localCursorIndexes;
		this.cursorTypes = cursorTypes;
		this.sqlExprs = sqlExprs;
		this.exceptionIndex = exceptionIndex;
		this.transactionSettings = transactionSettings;
		this.transactionIndex = transactionIndex;
	}
	
	/**
	 * @return Returns the firstStep.
	 */
	public ScriptStep getFirstStep() {
		return firstStep;
	}
	
	/**
	 * @param firstStep The firstStep to set.
	 */
	public void setFirstStep(ScriptStep firstStep) {
		this.firstStep = firstStep;
	}
	
	/**
	 * @return Returns the localVarIndexes.
	 */
	public int[] getLocalVarIndexes() { return localVarIndexes; }
	
	/**
	 * @param localVarIndexes The localVarIndexes to set.
	 */
	public void setLocalVarIndexes(int[] localVarIndexes) {
		this.localVarIndexes = localVarIndexes;
	}
	
	/**
	 * @return Returns the localCursorIndexes.
	 */
	public int[] getLocalCursorIndexes() { return localCursorIndexes; }

	/**
	 * @return Returns the array of local SQL expressions.
	 */
	public SQLExpression[] getLocalCursorExpressions() {
		return sqlExprs;
	}

	/**
	 * @param sqlExprs The localSQLExpressions to set.
	 */
	public void setLocalCursorExpressions(SQLExpression[] sqlExprs) {
		this.sqlExprs = sqlExprs;
	}

	/**
	 * @return Returns the array of local cursor types.
	 */
	public DataType[] getLocalCursorTypes() {
		return cursorTypes;
	}

	/**
	 * @param cursorTypes The localCursorTypes to set.
	 */
	public void setLocalCursorTypes(DataType[] cursorTypes) {
		this.cursorTypes = cursorTypes;
	}
	
	/**
	 * Add an exception handler.
	 */
	public void addException(String exceptionName, ScriptStep firstStep, int localIndex) {
		if(exceptionMap == null)
			exceptionMap = new LinkedHashMap();
		
		// A null name is the ELSE handler. ROLLBACK and COMPENSATE are stored under their bare
		// names so exitBlock can find them by name. Every other handler is keyed as name plus "[["
		// + localIndex + "]]"; for example, "MyErr" with localIndex 2 becomes "MyErr[[2]]". Adding
		// a second handler with the same key replaces the first. The LinkedHashMap keeps
		// declaration order for appendToBuf.
		if(exceptionName == null) { // ELSE
			exceptionMap.put(EXCEPTION_ELSE_NAME, firstStep);
		}
		else {
			if(exceptionName.equals(ScriptVariables.EXCEPTION_ROLLBACK)
					|| exceptionName.equals(ScriptVariables.EXCEPTION_COMPENSATE))
				exceptionMap.put(exceptionName, firstStep);
			else // store the local exception index
				exceptionMap.put(exceptionName
						+LOCAL_EXCEPTION_INDEX_NAME_PREFIX+localIndex+LOCAL_EXCEPTION_INDEX_NAME_SUFFIX,
						firstStep);
		}
	}
	
	/**
	 * @return Returns the current Exception index.
	 */
	public int getCurrentExceptionIndex() {
		return exceptionIndex;
	}
	
	/**
	 * @param exceptionIndex The Exception index to set.
	 */
	public void setCurrentExceptionIndex(int exceptionIndex) {
		this.exceptionIndex = exceptionIndex;
	}
	
	/**
	 * Get the Transaction index.
	 */
	public int getTransactionIndex() { return transactionIndex; }
	
	/**
	 * Get the Transaction settings.
	 */
	public int getTransactionSettings() { return transactionSettings; }
	
	/**
	 * Set the transaction index and settings.
	 * @param index
	 * @param settings
	 */
	public void setTransactionSettings(int index, int settings) {
		this.transactionIndex = index;
		this.transactionSettings = settings;
	}
//**************************** Execution Methods ******************************	
	
	/**
	 * This is a block statement block.
	 */
	public boolean isBlockStep() { return true; }
	
	/**
	 * Called when the block is being entered to initialize local names.
	 */
	public TransactionContext enterBlock(Request request, TransactionContext tcontext, ScriptVariables vars) {
		// Locals are reset on every entry, so re-entering the block (for example inside a loop)
		// never sees values left from the previous pass.
		if(localVarIndexes != null) {
			for(int i=0; i<localVarIndexes.length; i++) {
				vars.getValue(localVarIndexes[i]).setNull();
			}
		}
		if(localCursorIndexes != null) {	
			for(int i=0; i<localCursorIndexes.length; i++) {
				// sqlExprs must be non-null and at least as long as localCursorIndexes. A null
				// entry leaves the cursor undefined until it is opened later.
				if(sqlExprs[i] == null) {
				    vars.getValue(localCursorIndexes[i]).setNull();
				}
				else {
					((ScriptCursorValue) vars.getValue(localCursorIndexes[i]))
						.setQueryExpression(sqlExprs[i]);
				}
			}
		}
		
        //
        // Check if an independent transaction was specified.
        //
		TransactionContext tcx = tcontext;
		// A transactionIndex of 0 means no independent transaction, so that variable slot can
		// never hold a transaction.
		if(transactionIndex > 0) {
		    tcx = TransactionManager.createTransaction(
		    		request.getSession(),
		    		TransactionContext.TXN_MODE_EXPLICIT_COMMIT,
		    		transactionSettings);
		    // The new context inherits print-pipe, tracing and environment settings from the
		    // enclosing context, so output and tracing carry on inside the block.
		    tcx.setPrintPipeCursor(tcontext.getPrintPipeCursor());
		    tcx.setTracingOn(tcontext.isTracingOn());
		    tcx.setRequestEnvironment(request.getEnvironment());
		    
		    ((TransactionValue) vars.getValue(transactionIndex)).setTransactionContext(tcx);
		    if(logger.isDebug())
		       logger.debug("Creating transaction " + tcx);
		}
		
		// Callers must run the block's steps under this returned context and pass it back to
		// exitBlock.
		return tcx;
	}
	
	/**
	 * Return the first step to execute when the block is entered.
	 */
	public ScriptStep getBlockEntryStep(Request request, TransactionContext tcontext, ScriptVariables vars) {
		return firstStep;
	}
	
	/**
	 * This method is called when an exception occurs in the block.
	 * It returns the first step of the matching handler. If 
	 * there is no handler for the exception, then this method
	 * returns null.
	 */
	public ScriptStep getExceptionEntryStep(TransactionContext tcontext, ScriptVariables vars) {
		if(exceptionMap == null) return null;
		// The unhandled exception value is dereferenced without a null check, so callers must only
		// call this while an exception is pending.
		ScriptExceptionValue exceptionValue = vars.getUnhandledExceptionValue();
		ScriptStep step = null;
		//If we have a local exception index then use that, otherwise
		//just use the name of the exception.
		if(exceptionValue.getLocalExceptionIndex() != null) {
			// This key must be built exactly as in addException, or named handlers will never
			// match.
			step = (ScriptStep) exceptionMap.get(exceptionValue.getName()
					+LOCAL_EXCEPTION_INDEX_NAME_PREFIX
					+exceptionValue.getLocalExceptionIndex().intValue()
					+LOCAL_EXCEPTION_INDEX_NAME_SUFFIX);
		} else {
			step = (ScriptStep) exceptionMap.get(exceptionValue.getName());			    	
		}
		// Any exception without a named match falls through to the ELSE handler, if there is one.
		if(step == null)
			step = (ScriptStep) exceptionMap.get(EXCEPTION_ELSE_NAME);
		if(step != null) {
			// copy exception name/text/etc to the @exception variable
			vars.getValue(exceptionIndex).copyFrom(exceptionValue);
			// null out exception state so that we can handle
			// new exceptions (don't null out if no handler!)
			exceptionValue.setNull();	
		}
		else if(exceptionValue.getLocalExceptionIndex() != null) { //If there was a local exception index then see if it should be cleared
			// This is reached only when neither the key nor ELSE gave a step. containsKey is still
			// true when the handler was added with a null first step, i.e. an empty body. The
			// exception then counts as handled and is cleared, but it is not copied to the
			// exception variable.
			if(exceptionMap.containsKey(exceptionValue.getName()
					+LOCAL_EXCEPTION_INDEX_NAME_PREFIX
					+exceptionValue.getLocalExceptionIndex().intValue()
					+LOCAL_EXCEPTION_INDEX_NAME_SUFFIX)) {
				// null out exception state so that we can handle
				// new exceptions (don't null out if no handler!)
				exceptionValue.setNull();
			}
		} else if(exceptionMap.containsKey(exceptionValue.getName())) {
			// null out exception state so that we can handle
			// new exceptions (don't null out if no handler!)
			exceptionValue.setNull();
		}
		return step;
	}
	
	/**
	 * This method is called when the step execution has completed for
	 * the block.  If there is an independent transaction, then it will be
	 * rolled back or committed depending upon isException.
	 */
	public TransactionContext exitBlock(TransactionContext tcontext, ScriptVariables vars, boolean isException) {
		// The work unit is registered on every exit from the block, normal or exceptional. It is
		// registered on the context passed in, which is the enclosing transaction because
		// independent blocks are rejected below.
		if(exceptionMap != null && 
				(exceptionMap.get(ScriptVariables.EXCEPTION_COMPENSATE) != null 
						|| exceptionMap.get(ScriptVariables.EXCEPTION_ROLLBACK) != null)) {
	        if(transactionIndex > 0)
	        	throw new IllegalStateException("WHEN ROLLBACK and WHEN COMPENSATE is not allowed on " +
	        			"independent transaction block");
			logger.debug("Registering compensation or rollback work unit");
			ScriptStep compensateStep = (ScriptStep) exceptionMap.get(ScriptVariables.EXCEPTION_COMPENSATE);
			// When bit value 8 of transactionSettings is set, only the ROLLBACK handler is kept.
			if((transactionSettings & 8) != 0)
				compensateStep = null;	// do not allow compensation
			tcontext.addWorkUnit(new CompoundStepWorkUnit(rootProc, vars,
					(ScriptStep) exceptionMap.get(ScriptVariables.EXCEPTION_ROLLBACK),
					compensateStep,	
					exceptionIndex), null);
		}
		if(localCursorIndexes != null) {
			for(int i=0; i<localCursorIndexes.length; i++) {
				int index = localCursorIndexes[i];
				ScriptCursorValue v = (ScriptCursorValue) vars.getValue(index);
				v.setNull();
			}
		}
		// Here tcontext is expected to be the block's own context returned by enterBlock. All
		// variables are scanned, not just locals, because a request opened in this transaction may
		// be held in any variable.
		if(transactionIndex > 0) {
			//
			// Close any open requests that were opened on this context
			// The requests can be "directly" in the ScriptVariables list
			// or they can be embedded in ReferenceCursor in the script variables.
			// We need to close all opened requests or the transaction
			// will never complete.
			//
			Value v;
			for(int i=0; i<vars.size(); i++) {
				v = vars.getValue(i);
				if(v instanceof ProcedureRequestValue && !v.isNull()) {
					Request r = ((ProcedureRequestValue) v).getProcedureRequest();
					if(r.getTransactionContext() == tcontext) {
						try {
							r.close(Request.REQUEST_STATUS_SUCCESS);
						}
						catch(Throwable t){}
					}
				}
				else if(v instanceof ScriptCursorValue && !v.isNull()) {
					
					ScriptCursorValue sv = ((ScriptCursorValue) v);
					ReferenceCursor rc = sv.getRefCursor();
					//
					// Check is cursor request was created with this transaction context
					//
					if(rc != null) {
						Request r = rc.getRequest();
						if(r != null && r.getTransactionContext() == tcontext) { //Then close this cursor
							try {
								sv.close();
								// Once the cursor is closed, the procedure-request check is
								// skipped.
								continue;
							}
							catch(Throwable t){} 
						}
						
						List<ReferenceRequest> procRequests = rc.getProcRequests();
						if(procRequests != null) {
							//
							// Check if any of the procedure requests in a ReferenceCursor
							// were created with this transaction context
							//
							for(ReferenceRequest request : procRequests){
								TransactionContext tx = request.getRequest().getTransactionContext();
								if(tx == tcontext) {
									try {
										sv.close();
										// A single matching procedure request is enough to close
										// the whole cursor.
										break;
									}
									catch(Throwable t){}
								}
							}
						}	
					}
				}
			}
			
			if(!tcontext.isFinished()) {
				try {
					if(isException) {
					    if(logger.isDebug())
					    	logger.debug("Rolling back transaction " + tcontext);
					    tcontext.rollback();
					}
					else {
					    if(logger.isDebug())
					    	logger.debug("Committing transaction " + tcontext);
					    tcontext.commit();
					}
				}
				catch(Throwable t) {
					// A commit or rollback failure becomes an unhandled script exception rather
					// than propagating out of the block.
					vars.getUnhandledExceptionValue().newException(
							1900011, t);
				}
			}
			return null; // use old context;
		}
		return tcontext;	// return old transaction context
	}
	
	/**
	 * Return the transaction context that is used for this block.
	 * In the case of an independent transaction, this will be the
	 * block's own transaction context. Otherwise, null is returned.
	 */
	public TransactionContext getBlockTransaction(ScriptVariables vars) {
		if(transactionIndex > 0)
			return ((TransactionValue) vars.getValue(transactionIndex)).getTransactionContext();
		return null;
	}
	
	/**
	 * Append a representation of this step to the specified StringBuffer.
	 */
	public void appendToBuf(StringBuffer buf, int level, boolean verbose) {
		if(hasBlockName()) {
			buf.append(getBlockName());
			buf.append(": ");
		}
		buf.append("BEGIN ");
		if(transactionIndex > 0) {
			buf.append("INDEPENDENT TRANSACTION");
			if(verbose) {
				buf.append("@");
				buf.append(transactionIndex);
			}
		}
		if(localVarIndexes != null) {
			for(int i=0; i<localVarIndexes.length; i++) {
				indentBuf(buf, level+1);
				buf.append("DECLARE ");
				buf.append(rootProc.getVariablesDataType()
							.getElement(localVarIndexes[i]).getQualifiedName());
				if(verbose) {
					buf.append("@");
					buf.append(localVarIndexes[i]);
				}
				buf.append(" ");
				buf.append(rootProc.getVariablesDataType()
							.getElement(localVarIndexes[i]).getDataType());
				buf.append(";");
			}
		}
		if(localCursorIndexes != null) {	
			for(int i=0; i<localCursorIndexes.length; i++) {
				indentBuf(buf, level+1);
				buf.append("DECLARE ");
				buf.append(rootProc.getVariablesDataType()
							.getElement(localCursorIndexes[i]).getQualifiedName());
				if(verbose) {
					buf.append("@");
					buf.append(localCursorIndexes[i]);
				}
				buf.append(" CURSOR");
				// A defining SQL expression takes precedence over a declared cursor type.
				if(sqlExprs[i] != null) {
					buf.append(" FOR ");
					sqlExprs[i].appendToBuf(buf, level+2, verbose);
				}
				else if(cursorTypes[i] != null) {
					buf.append(cursorTypes[i]);
				}
				buf.append(";");
			}
		}
		if(firstStep != null) {
			indentBuf(buf, level+1);
			for(ScriptStep s = firstStep; s!=null; s = s.getNextStep()) {
				indentBuf(buf, level+1);
				s.appendToBuf(buf, level+1, verbose);
			}
		}
		else {
			indentBuf(buf, level+1);
			buf.append("/* Empty Branch */");
		}
		if(exceptionMap != null) {
			indentBuf(buf, level);
			buf.append("EXCEPTION");
			if(verbose) {
				buf.append("@");
				buf.append(exceptionIndex);
			}
			String name;
			Iterator iter = exceptionMap.keySet().iterator();
			while(iter.hasNext()) {
				name = (String) iter.next();
				indentBuf(buf, level+1);
				if(name.equals(EXCEPTION_ELSE_NAME))
					buf.append("ELSE");
				else {
					buf.append("WHEN ");
					// Local handlers print with their internal "[[n]]" key suffix.
					buf.append(name);
					buf.append(" THEN");
				}
				ScriptStep s = (ScriptStep) exceptionMap.get(name);
				if(s != null) {
					for(; s!=null; s = s.getNextStep()) {
						indentBuf(buf, level+2);
						s.appendToBuf(buf, level+2, verbose);
					}
				}
				else {
					indentBuf(buf, level+2);
					buf.append("/* Empty Branch */");
				}
			}
		}
		indentBuf(buf, level);
		buf.append("END");
	}
	
	/**
	 * Return the trace message for this step type. If null is returned,
	 * then this STEP is not traceable.
	 */
	public String trace() {
		StringBuffer buf = new StringBuffer();
		if(hasBlockName()) {
			buf.append(getBlockName());
			buf.append(": ");
		}
		buf.append("BEGIN ");
		if(transactionIndex > 0) {
			buf.append("INDEPENDENT TRANSACTION");
		}
		return buf.toString();
	}

    public void setLocalCursorIndexes(int[] indexes) {
        this.localCursorIndexes = indexes;
    }

    
    /**
     * This unit reruns a block's ROLLBACK or COMPENSATE handler when the enclosing transaction
     * rolls back or compensates.
     */
    static class CompoundStepWorkUnit implements TransactionWorkUnit, Serializable {

    	/**
    	 * The procedure and steps are transient. After deserialization scriptProc is null and
    	 * executeBlock does nothing; only pathname survives.
    	 */
    	transient ScriptProcedure scriptProc;
    	transient ScriptStep		firstRollbackStep;
    	transient ScriptStep firstCompensateStep;
    	String pathname;
    	ScriptVariables vars;
    	int exceptionIndex;
    	
    	public CompoundStepWorkUnit(ScriptProcedure scriptProc, ScriptVariables vars,
    			ScriptStep firstRollbackStep, ScriptStep firstCompensateStep,
    			int exceptionIndex) {
    		this.scriptProc = scriptProc;
    		this.pathname = scriptProc.getQualifiedName();	// for serialization support
    		// The unit keeps its own ScriptVariables built from the variables at registration
    		// time, not the live set.
    		this.vars = new ScriptVariables(vars, true);
    		this.firstRollbackStep = firstRollbackStep;
    		this.firstCompensateStep = firstCompensateStep;
    		this.exceptionIndex = exceptionIndex;
    	}
    	
    	public CompoundStepWorkUnit() {}    // for serialization
    	
    	public void commit(TransactionContext tcx) {	// nothing
    		
    	}
    	
    	public void rollback(TransactionContext tcx) {
    		if(firstRollbackStep != null) {
    			logger.debug("Rollback block.");
    	    	executeBlock(tcx, firstRollbackStep, -9997);
    			logger.debug("Rollback complete.");
    		}
    		else {
    			logger.debug("Rollback with no action.");
    		}
    	}
    	
    	public void compensate(TransactionContext tcx) {
    		if(firstCompensateStep != null) {
    			logger.debug("Compensating block.");
    	    	executeBlock(tcx, firstCompensateStep, -9998);
    			logger.debug("Compensation complete.");
    		}
    		else {
    			logger.debug("Compensate with no action.");
    		}
    	}
    	
    	private void executeBlock(TransactionContext tcx, ScriptStep firstStep, int exceptionCode) {
    		Procedure proc = null;
    		
    		if(scriptProc == null) return;	// not in conjunction with procedure
    		
    		ScriptInstance si = new ScriptInstance(null, tcx, Integer.MIN_VALUE, true, scriptProc, null, null);
   			vars.getUnhandledExceptionValue().setNull();
   			((ScriptExceptionValue) vars.getValue(exceptionIndex)).newException(exceptionCode);
    		si.initialize(vars, firstStep);
    		si.execute();
    		si.close(Request.REQUEST_STATUS_SUCCESS);
    	}
    	
    	/**
    	 * This always answers true, even with no compensate handler; compensate then only logs.
    	 */
    	public boolean canCompensate(TransactionContext tcx) {
    		return true;
    	}
    }
}
