/*
 * Resolves functions inside predicate trees by passing each predicate's operands to a
 * ResolveFunctionSelectableVisitor. Failures are not thrown: at the first failing operand this
 * visitor copies status false and the exception from the expression visitor and returns, so
 * callers check getStatus and getException after visit. EXISTS predicates are skipped.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * A specialized where node visitor for resolving functions.
 */
public class ResolveFunctionWhereNodeVisitor extends WhereNodeVisitor {

    private ResolveFunctionSelectableVisitor selectableVisitor = null;
    /**
     * Only ever set to false, so once an operand fails the instance keeps reporting failure for
     * later visits.
     */
    private boolean status = true;
    private CompositeException exception = null;
    private boolean hasTimeseriesClause;

    /**
     * The delegating constructor first disallows aggregates; the flag given here then replaces
     * that default and the timeseries flag is passed on to the expression visitor.
     */
    public ResolveFunctionWhereNodeVisitor(final Resolver resolver, final boolean aggregateOk, final boolean hasTimeseriesClause) {
        this(resolver);
        this.selectableVisitor.setAggregateOk(aggregateOk);
        this.selectableVisitor.setTimeseriesClause(hasTimeseriesClause);
        this.hasTimeseriesClause = hasTimeseriesClause;
    }

    public ResolveFunctionWhereNodeVisitor(final Resolver resolver) {
        
        this.selectableVisitor = new ResolveFunctionSelectableVisitor(resolver);
        // By default aggregates are not permitted in these predicates.
        this.selectableVisitor.setAggregateOk(false);
    }

    /**
     * The left side is resolved before the right, and the right is skipped when the left fails.
     */
    public void visitLeafWhereNode(final LeafWhereNode node) {

        selectableVisitor.visit(node.getLeft());
        if (!this.selectableVisitor.getStatus()) {
            this.status = false;
            this.exception = this.selectableVisitor.getException();
            return;
        }
        selectableVisitor.visit(node.getRight());
        if (!this.selectableVisitor.getStatus()) {
            this.status = false;
            this.exception = this.selectableVisitor.getException();
            return;
        }
    }

    /**
     * Exists subqueries are not visited here.
     */
    protected void visitExistsPredicate(final ExistsPredicate existsPredicate) {

    }

    /**
     * The tested value is resolved first; a null value list leaves only that value resolved, and
     * the list stops at its first failing entry.
     */
    protected void visitInPredicate(final InPredicate inPredicate) {
        selectableVisitor.visit(inPredicate.getValue());
        if (!this.selectableVisitor.getStatus()) {
            this.status = false;
            this.exception = this.selectableVisitor.getException();
            return;
        }

        Selectable[] array = inPredicate.getValueList();
        if (array != null) {
            int size = array.length;
            for (int j = 0; j < size; j++) {
                selectableVisitor.visit(array[j]);
                if (!this.selectableVisitor.getStatus()) {
                    this.status = false;
                    this.exception = this.selectableVisitor.getException();
                    return;
                }
            }
        }
    }

    /**
     * Only the tested value can hold a function.
     */
    protected void visitNullPredicate(final NullPredicate nullPredicate) {
        selectableVisitor.visit(nullPredicate.getValue());
        if (!this.selectableVisitor.getStatus()) {
            this.status = false;
            this.exception = this.selectableVisitor.getException();
            return;
        }
    }

    /**
     * The match value is resolved before the pattern, and the pattern is skipped when the match
     * value fails; the escape character is not visited here.
     */
    protected void visitLikePredicate(final LikePredicate likePredicate) {
        selectableVisitor.visit(likePredicate.getMatchValue());
        if (!this.selectableVisitor.getStatus()) {
            this.status = false;
            this.exception = this.selectableVisitor.getException();
            return;
        }

        selectableVisitor.visit(likePredicate.getPattern());
        if (!this.selectableVisitor.getStatus()) {
            this.status = false;
            this.exception = this.selectableVisitor.getException();
            return;
        }
    }

    /**
     * Return the state of this visitor
     *
     * @return boolean false if an exception occured.
     */
    public boolean getStatus() {
        return status;
    }

    /**
     * Return the exception this visitor encountered.
     *
     * @return CompositeException
     */
    public CompositeException getException() {
        return exception;
    }
}
