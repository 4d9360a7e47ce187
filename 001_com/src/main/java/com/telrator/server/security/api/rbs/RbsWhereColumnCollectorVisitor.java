/*
 * Walks WHERE-clause predicates to collect columns, adding subquery handling to the inherited
 * collector. With visitSubqueries true, the no-argument default, IN and EXISTS subqueries are
 * followed into each nested SELECT's WHERE and HAVING nodes. With it false, only the top-level
 * expressions are walked. The flag is fixed at construction and checked at each subquery entry
 * point.
 */
package com.telrator.server.security.api.rbs;

import com.telrator.cdms.services.parser.CollectColumnsWhereNodeVisitor;
import com.telrator.cdms.services.parser.ExistsPredicate;
import com.telrator.cdms.services.parser.InPredicate;
import com.telrator.cdms.services.parser.NonJoinQueryExpression;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.Select;
import com.telrator.cdms.services.parser.Selectable;

public class RbsWhereColumnCollectorVisitor extends CollectColumnsWhereNodeVisitor {
    private boolean visitSubqueries;

    public RbsWhereColumnCollectorVisitor() {
        this(true);
    }

    public RbsWhereColumnCollectorVisitor(boolean visitSubqueries) {
        this.visitSubqueries = visitSubqueries;
    }

    @Override
    protected void visitInPredicate(InPredicate inPredicate) {
        // The left-hand value and any literal list are always visited; with subqueries off, only
        // the subquery is skipped.
        selectableVisitor.visit(inPredicate.getValue());
        if (inPredicate.getValueList() != null) {
            for (Selectable s : inPredicate.getValueList()) {
                selectableVisitor.visit(s);
            }
        } else {
            visitQueryExpression(inPredicate.getSubquery());
        }
    }

    @Override
    protected void visitExistsPredicate(ExistsPredicate existsPredicate) {
        // Unlike an IN, an EXISTS has nothing outside its subquery to visit, so with subqueries
        // off it adds no columns.
        if (!visitSubqueries || existsPredicate == null) {
            return;
        }

        visitQueryExpression(existsPredicate.getSubquery());
    }

    protected void visitQueryExpression(QueryExpression query) {
        if (!visitSubqueries || query == null) {
            return;        // Don't traverse the subqueries, just the top select's expressions
        }

        // A Select is walked directly. A NonJoinQueryExpression is split into its left and right
        // operands and each is recursed, so nested chains reach every Select among them; any other
        // QueryExpression type is skipped.
        if (query instanceof Select) {
            visitSubSelect((Select)query);
        } else if (query instanceof NonJoinQueryExpression) {
            NonJoinQueryExpression njqe = (NonJoinQueryExpression) query;
            visitQueryExpression(njqe.getLeft());
            visitQueryExpression(njqe.getRight());
        }
    }

    private void visitSubSelect(Select select) {
        if (!visitSubqueries || select == null) {
            return;
        }
        // Only the WHERE and HAVING nodes go to the inherited visit; other parts of the subquery
        // are not visited here.
        if (select.hasWherenode()) {
            visit(select.getWherenode());
        }

        if (select.hasHavingnode()) {
            visit(select.getHavingnode());
        }
    }
}
