/*
 * Runs a SQL statement built at runtime. It evaluates a value expression to a string, then parses
 * and resolves it against the procedure's variables. An insert-pipe statement is handed to its own
 * step. Any other statement is loaded into a hidden cursor variable, passed through a security
 * check visitor, executed, and its row count recorded before the cursor is closed. scriptContext
 * must be set before invoke, because invoke dereferences it; close releases the hidden cursor.
 */
package com.telrator.server.script.steps;

import com.telrator.cdms.services.parser.SecurityCheckCommandVisitor;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.SQLExpression;
import com.telrator.server.script.util.ScriptCursorValue;
import com.telrator.server.script.util.ValueExpression;

/**
 * This class represents a EXECUTE IMMEDIATE statement at runtime.
 * Insert pipe statements are delegated to their insert pipe step.
 */
public class ExecuteStep extends ScriptStep {
	
	static Logger logger = Logger.getLogger(ExecuteStep.class.getName());
	
	/**
	 * This is a hidden cursor that is used for executing constructed SQL.
	 */
	protected int cursorIndex;
	protected ValueExpression valueExpr;
	protected ScriptResolutionContext scriptContext;
	
	
	/**
	 * Construct EXECUTE step.
	 */
	public ExecuteStep() {
	}
	
	/**
	 * Construct EXECUTE step with the given cursor.
	 */
	public ExecuteStep(int cursorIndex, ValueExpression valueExpr) {
		this.cursorIndex = cursorIndex;
		this.valueExpr = valueExpr;
	}
	
	/**
	 * @param index The hidden cursor index to set.
	 */
	public void setCursorIndex(int index) {
		this.cursorIndex = index;
	}
	
	public int getCursorIndex() {		
		return this.cursorIndex;
	}

	public void setValueExpression(ValueExpression valueExpr) {
		this.valueExpr = valueExpr;
	}
	
	public ValueExpression getValueExpression() {
		return this.valueExpr;
	}
	

	/**
	 * Execute this statement.
	 */
	public void invoke(Request request, TransactionContext tcontext,
			ScriptVariables vars) {
		// Failures are reported by recording an exception in the unhandled exception value and
		// returning, not by throwing.
		if(tcontext.isFinished()) {	// cannot execute statements on a finished transaction.
			vars.getUnhandledExceptionValue().newException(
					1900012);
			return;
		}
		Value sqlValue = DataTypeFactory.DATA_TYPE_STRING.createValue();
		valueExpr.evaluate(request, vars, sqlValue, tcontext);
		// A null result leaves nothing to parse, so it is reported as an unhandled exception
		// instead of being run.
		if(sqlValue.isNull()) {
			vars.getUnhandledExceptionValue().newException(
					1910107);
			return;
		}
		if(logger.isDebug()) {
			logger.debug("Executing: " + sqlValue);
		}
		SQLExpression sqlExpr = new SQLExpression(sqlValue.toString());
		
		// The repository connection is lent to the shared resolution context only for the resolve
		// call. The finally block clears it again, even when resolve throws, so the context never
		// keeps the connection past this invocation.
		scriptContext.setRepoConn(tcontext.getRepositoryConnection());
		try {
			sqlExpr.resolve(tcontext, this.rootProc.getVariablesDataType(),
					scriptContext);
		}
		finally {
			scriptContext.setRepoConn(null);
		}
		
		if(sqlExpr.isInsertPipe()) {
			// When the parsed insert pipe step already has a positive cursor index, it is pointed
			// at this step's hidden cursor instead. An index of zero or less is left unchanged.
			if(sqlExpr.getInsertPipeStep().getCursorIndex() > 0) {
				sqlExpr.getInsertPipeStep().setCursorIndex(getCursorIndex());
			}
			sqlExpr.getInsertPipeStep().invoke(request,tcontext,vars);
		}
		else {
			ScriptCursorValue scv = (ScriptCursorValue) vars.getValue(cursorIndex);
			scv.setQueryExpression(sqlExpr);
			
	        if (sqlExpr != null) {
	            SecurityCheckCommandVisitor sccv =
	                new SecurityCheckCommandVisitor(tcontext.getRepositoryConnection());
	            sqlExpr.getCommand().accept(sccv);
	        }
	        
			scv.execute(request, tcontext, vars);
			// The row count is copied both into the script's rows-affected variable and into the
			// request environment, so script steps and the request report the same number.
			vars.getValue(ScriptVariables.VAR_NUM_ROWS_AFFECTED).
			copyFrom(scv.getRowCount());
			request.getEnvironment().setNumRowsAffected(
					scv.getRowCount().getInteger());
	        if(tcontext.isTracingOn())
	            tcontext.addTraceMessage(request,
	                "Number of rows affected "+
	                request.getEnvironment().getNumRowsAffected());
	
			// Closing after every run leaves the hidden cursor free for the next execution of this
			// step.
			scv.close();
		}
	}
	
	/**
	 * Close the hidden cursor to clean up resources.
	 */
	public void close(TransactionContext tcontext, ScriptVariables vars) {
		try {
			((ScriptCursorValue) vars.getValue(cursorIndex)).close();
		}
		catch(CompositeRuntimeException ex) {
			logger.log("Ignoring exception on cursor close:");
			logger.log(ex);
		}
	}
	
	/**
	 * Append the EXECUTE IMMEDIATE statement to the buffer.
	 */
	public void appendToBuf(StringBuffer buf, int level, boolean verbose) {
		buf.append("EXECUTE IMMEDIATE ");
		valueExpr.appendToBuf(buf, level+1, verbose);
		// Verbose output also names the hidden cursor variable and its index, as in
		// {hiddenCursor=name@5}.
		if(verbose) {
			buf.append("{hiddenCursor=");
			buf.append(rootProc.getVariablesDataType().getElement(cursorIndex).getQualifiedName());
			buf.append("@");
			buf.append(cursorIndex);
			buf.append("}");
		}
		buf.append(";");
	}

	public ScriptResolutionContext getScriptContext() {
		return scriptContext;
	}

	public void setScriptContext(ScriptResolutionContext context) {
		scriptContext = context;
	}
}
