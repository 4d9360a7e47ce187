package com.telrator.server.script.util;

import com.telrator.cdms.services.parser.BinaryWhereNode;
import com.telrator.cdms.services.parser.Function;
import com.telrator.cdms.services.parser.InPredicate;
import com.telrator.cdms.services.parser.LeafWhereNode;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.WhereNode;
import com.telrator.common.script.ScriptException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.logical.SubQueryPlanGenerator;
import com.telrator.server.qe.logical.operator.BinarySelection;
import com.telrator.server.qe.logical.operator.LeafSelection;
import com.telrator.server.qe.logical.operator.Selection;
import com.telrator.server.qe.topology.ParseTreeVisitor;
import com.telrator.server.qe.util.FunctionCaseExpression;
import com.telrator.server.qe.util.SelectionUtil;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;

import java.util.List;

/**
 * Represents conditionExpression nonterminal.
 *
 * This class implements sql conditional expressions used in scripting engine
 * IF statement for example -
 *
 * expr
 *     : (expression comparisonOperator expression)
 *     | (expression comparisonOperator A_SOME expression)
 *     | (expression comparisonOperator A_ANY expression)
 *     | (expression EXISTS expression)
 *     | (expression A_NOT EXISTS expression)
 *     | (expression comparisonOperator A_ALL expression)
 *     | (expression A_NOT comparisonOperator A_SOME expression)
 *     | (expression A_NOT comparisonOperator A_ANY expression)
 *     | (expression A_NOT EXISTS expression)
 *     | (expression A_NOT comparisonOperator A_ALL expression)
 *     | (expression BETWEEN expression AND expression)
 *     | (expression A_NOT BETWEEN expression AND expression)
 *     | (expression IS expression)
 *     | (expression IS A_NOT expression)
 *     | (expression IN expression)
 *     | (expression IN LPAREN expression (COMMA expression)? RPAREN)
 *     | (expression A_NOT IN expression)
 *     | (expression A_NOT IN LPAREN expression (COMMA expression)? RPAREN)
 *     | (expression LIKE expression (A_ESCAPE expression)?)
 *     | (expression A_NOT LIKE expression (A_ESCAPE expression)?)
 *     | (LPAREN expr RPAREN)
 *     | expression
 *     ;
 */
public class ConditionExpression
{
    /** The selection being wrapped by this conditional expression. */
    private Selection selection;

    
    /**
     * Construct an empty ConditionExpression; the selection is set later.
     */
    public ConditionExpression()
    {
    }

    /**
     * Construct ConditionExpression on the given Selection.
     */
    public ConditionExpression(Selection selection)
    {
        this.selection = selection;
    }

    public Selection getSelection()
    {
        return this.selection;
    }

    public void setSelection(Selection selection)
    {
        this.selection = selection;
    }

    /**
     * Requires the selection to be set. Evaluation runs on a clone, so the query context and
     * subquery plans attached here never change the shared selection. The clone is closed even
     * when satisfiesCriteria throws.
     */
    public Value evaluate(Request request, ScriptVariables vars, TransactionContext tContext)
    {
        Selection selClone = (Selection) this.selection.clone();
        // The script's single query context is overwritten with this call's request and
        // transaction before the clone uses it.
        QueryExecutionContext qec = vars.getQueryContext();

        qec.setRequest(request);
        qec.setTransactionContext(tContext);
        selClone.setQueryContext(qec);

        // Subquery plans must be bound to the current variable array before the criteria are
        // tested.
        SubQueryPlanGenerator spg = new SubQueryPlanGenerator();
        spg.setSubQueryPhysicalPlan(selClone, qec, vars.getValueArray());

        try {
            return selClone.satisfiesCriteria(vars.getValueArray());

        } finally {
            selClone.close();
        }
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        appendToBuf(buf, 0, false);
        return buf.toString();
    }

    /**
     * Provides the equivalent of toString but includes extra information that was not included in the original string.
     * The info contained therein might include the fields from the underlying selection operator, which are not serialized out into
     * the stored procedure.
     */
    public String toVerboseString()
    {
        StringBuffer buf = new StringBuffer();
        appendToBuf(buf, 0, true);
        return buf.toString();
    }

    public void appendToBuf(StringBuffer buf, int level, boolean verbose)
    {
        this.selection.appendToBuf(buf, level, verbose);
    }

    /**
     * Order matters: the parse tree is visited first, with any failure wrapped in a
     * ScriptException. Then CASE expressions are initialised, the selection tree is built, and its
     * CASE WHEN clauses are rebuilt. The query context stays null throughout; evaluate attaches
     * one per call.
     */
    public static Selection whereNodeToSelection(WhereNode wn)
    {
        QueryExecutionContext qec = null;
        ParseTreeVisitor ptv = new ParseTreeVisitor();
        try {
            ptv.visitWhereNode(wn);

        } catch(Exception e) {
            throw new ScriptException(e);
        }

        // initialize selection in functionCaseExpressions
        SelectionUtil.setSelectionInCaseExpressions(wn, null);

        Selection sel = recursiveBuild(wn, qec);
        cleanSelection(sel, qec);
        return sel;
    }

    private static void cleanSelection(Selection sel, QueryExecutionContext qec)
    {
        List allSels = SelectionUtil.getAllSelectables(sel);
        for (int i = 0; i < allSels.size(); i++) {
            cleanSelectable((Selectable)allSels.get(i), qec);
        }
    }

    private static void cleanSelectable(Selectable s, QueryExecutionContext qec)
    {
        if ((Object) s instanceof FunctionCaseExpression) {
            FunctionCaseExpression fce = (FunctionCaseExpression) (Object) s;
            // Cleared first so that rebuilding appends one selection per WHEN clause instead of
            // adding to stale ones.
            fce.clearWhenClauseSelections();
            for (int i = 0; i < fce.whenClauseSize(); i++) {
                Selection s2 = recursiveBuild(fce.getWhenClauseWhereNode(i), qec);
                cleanSelection(s2, qec);
                fce.addWhenClauseSelection(s2);
            }
        } else if (s instanceof Function) {
            Function f = (Function) s;
            for (int i = 0; i < f.argSize(); i++) {
                cleanSelectable(f.getArgument(i), qec);
            }
        }
    }

    /**
     * Leaves and IN predicates become LeafSelections. Any other node must be a BinaryWhereNode, or
     * the cast throws. For example, "a AND (b OR c)" gives a BinarySelection whose left is leaf a
     * and whose right is a BinarySelection over leaves b and c.
     */
    private static Selection recursiveBuild(WhereNode wn, QueryExecutionContext qec)
    {
        if (wn instanceof LeafWhereNode || wn instanceof InPredicate) {
            LeafSelection sel = LeafSelection.createLeafSelection(wn);
            sel.setQueryContext(qec);
            return sel;
        } else { // instanceof BinaryWhereNode
            BinaryWhereNode bwn = (BinaryWhereNode) wn;
            BinarySelection sel = new BinarySelection(bwn);
            sel.setLeftSelection(recursiveBuild(bwn.getLeft(), qec));
            sel.setRightSelection(recursiveBuild(bwn.getRight(), qec));
            // Parents are set only after both children are built, so every child points back to
            // its BinarySelection.
            sel.getLeftSelection().setParent(sel);
            sel.getRightSelection().setParent(sel);
            sel.setQueryContext(qec);
            return sel;
        }
    }
}
