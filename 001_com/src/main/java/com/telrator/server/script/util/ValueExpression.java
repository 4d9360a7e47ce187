/*
 * Holds one parsed script expression and computes its value at run time. setSelectable normalizes
 * the expression once, and each evaluate call picks a path by node kind: a variable reference is
 * resolved through VariableIndexer, a literal yields its stored value, and a function runs through
 * a FunctionExecutor after the query context from ScriptVariables is loaded with the request and
 * transaction and pushed into nested CASE selections. One evaluate overload writes into a caller's
 * value and validates it; the other returns a value.
 */
package com.telrator.server.script.util;

import com.telrator.cdms.services.parser.Function;
import com.telrator.cdms.services.parser.Literal;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.SubquerySelectable;
import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataType;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.logical.SubQueryPlanGenerator;
import com.telrator.server.qe.logical.operator.Selection;
import com.telrator.server.qe.physical.util.FunctionExecutor;
import com.telrator.server.qe.topology.ParseTreeVisitor;
import com.telrator.server.qe.util.FunctionCaseExpression;
import com.telrator.server.qe.util.SelectionUtil;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;

/**
 * Contains an expression to be evaluated and a value to store the value. The expression may contain nested FOR loop
 * variable parts.
 */
public class ValueExpression {
    /**
     * The corrected form produced by ParseTreeVisitor, which may not be the selectable passed in.
     */
    protected Selectable expr;

    /**
     * Constructs with an expression to evaluate.
     *
     * @param selectable the expression
     */
    public ValueExpression( Selectable selectable) {
        setSelectable(selectable);
    }

    public Selectable getSelectable() {
		return expr;
	}

	public void setSelectable( Selectable selectable) {
		expr = selectable;
        ParseTreeVisitor ptv = new ParseTreeVisitor();
        try {
            // Any failure while correcting the tree, checked or not, is rethrown as a
            // ScriptException, so callers see one exception type.
            expr = ptv.correctSelectable(expr);
        } catch (Exception e) {
        	throw new ScriptException(e);
        }
        // We don't put selections in any case expressions because we don't
        // have dependency information available.
        SelectionUtil.setSelectionInCaseExpressions(expr,null);
	}

	public void evaluate( Request request, ScriptVariables vars, Value targetValue, TransactionContext tContext ) {

        if(expr instanceof VariableSelectable) {
            VariableSelectable var = (VariableSelectable)expr;
            Value v = VariableIndexer.getValue(var, request, tContext, vars, false);
            targetValue.copyFrom(v); // the value is copied into the target
            targetValue.validate(true);
        } else if(expr instanceof Literal) {
            targetValue.copyFrom(((Literal)expr).getIafValue());
            targetValue.validate(true);
        } else if(expr instanceof Function) {
			QueryExecutionContext queryContext = vars.getQueryContext();
			queryContext.setRequest(request);
			queryContext.setTransactionContext(tContext);
			setQueryContext(expr, queryContext);

			if (expr instanceof SubquerySelectable) {
                // Force regeneration of the subquery plans
                ((SubquerySelectable)expr).setSubQueryPhysicalPlan(null);
            }
            SubQueryPlanGenerator spg = new SubQueryPlanGenerator();
            // Subquery plans are built with the current variable array, after any old plan has
            // been cleared above.
            spg.setSubQueryPhysicalPlan(expr, queryContext, vars.getValueArray());

            FunctionExecutor fexec = new FunctionExecutor(queryContext, (Function)expr);
            try {
            fexec.initialize();
            // The function executor won't change the instance of the
            // target value unless the types differ.
            DataType dt=expr.getDataType();
            // When the expression's base type differs from the target's, the result is computed
            // into a temporary of the expression's own type and then converted by copyFrom;
            // matching types are written straight into the target.
            if(dt.getBaseType() != targetValue.getBaseType()) {
                Value v = expr.getDataType().createValue();
                fexec.next(vars.getValueArray(), v);
                targetValue.copyFrom(v);
            } else {
                fexec.next(vars.getValueArray(), targetValue);
            }

            targetValue.validate(true);
            } finally {
                // The executor is closed even when initialize, next or validate throws.
                fexec.close();
            }
        } else {
        	// Selectables other than variables, literals and functions are rejected.
        	throw new IllegalArgumentException("Unsupported selectable type");
        }
	}

	/**
	 * Unlike the other overload, this one calls no validate and makes no copy of its own: the
	 * variable and literal paths return whatever VariableIndexer or the literal supplies, while
	 * the function path fills a fresh value of the function's data type on each call.
	 */
	public Value evaluate( Request request, ScriptVariables vars,  TransactionContext tContext ) {

        if(expr instanceof VariableSelectable) {
            VariableSelectable var = (VariableSelectable)expr;
            return VariableIndexer.getValue(var, request, tContext, vars, false);
        } else if(expr instanceof Literal) {
            return ((Literal)expr).getIafValue();
        } else if(expr instanceof Function) {
            // The only value the executor writes into on this path.
            Value v = ((Function)expr).getDataType().createValue();

            QueryExecutionContext queryContext = vars.getQueryContext();
            queryContext.setRequest(request);
            queryContext.setTransactionContext(tContext);
            setQueryContext(expr, queryContext);

            if (expr instanceof SubquerySelectable) {
                // Force regeneration of the subquery plans
                ((SubquerySelectable)expr).setSubQueryPhysicalPlan(null);
            }
            SubQueryPlanGenerator spg = new SubQueryPlanGenerator();
            spg.setSubQueryPhysicalPlan(expr, queryContext, vars.getValueArray());

            FunctionExecutor fexec = new FunctionExecutor(queryContext, (Function)expr);
            try {
                fexec.initialize();
                fexec.next(vars.getValueArray(), v);
            } finally {
                fexec.close();
            }

            return v;
        } else {
            throw new IllegalArgumentException("Unsupported selectable type");
        }
	}


	/**
     * Act as visitor to obtain nested FunctionCaseExpressions and store the queryContext
     * so that if any case expressions have subqueries in them they can be
     * correctly evaluated.
     *
     * @param sel the selectable to visit
     * @param ctx the queryContext to set
     */
    private void setQueryContext(Selectable sel, QueryExecutionContext ctx) {

        // Each when-clause selection of a CASE expression gets the context; the arguments of any
        // Function are then visited recursively, so CASE expressions nested inside function
        // arguments at any depth get it too.
        if ((Object) sel instanceof FunctionCaseExpression) {
            FunctionCaseExpression fce = (FunctionCaseExpression)(Object)sel;
            int whenSize = fce.whenClauseSize();

            for (int i=0;i<whenSize;i++) {
            	Selection s = fce.getWhenClauseSelection(i);
            	s.setQueryContext(ctx);
            }
        }
        if(sel instanceof Function) {
        	Function f = (Function)sel;
        	for(int i=0;i<f.argSize();i++){
        		setQueryContext(f.getArgument(i), ctx);
        	}
        }

    }


    //
    // Public Overridden Methods
    //
    public String toString() {
        // toString and toVerboseString differ only in the verbose flag passed to appendToBuf; both
        // start at level 0.
        StringBuffer buf = new StringBuffer();
        appendToBuf(buf, 0, false);
        return buf.toString();
    }

    public String toVerboseString() {
        StringBuffer buf = new StringBuffer();
        appendToBuf(buf, 0, true);
        return buf.toString();
    }

    public void appendToBuf(StringBuffer buf, int level, boolean verbose) {
        SelectionUtil.appendSelectableToBuf(expr, buf, level, verbose);
    }
}
