package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * Walks a condition tree. AND/OR nodes are walked into both sides; each predicate is handed to
 * the visit method of its kind.
 */
public class WhereNodeVisitor {

    /**
     * False when the walk found an error, then given by getException.
     */
    public boolean getStatus() {
        return getException() == null;
    }

    public CompositeException getException() {
        return null;
    }

    public void visit(WhereNode node) {
        if (node != null) {
            node.accept(this);
        }
    }

    protected void visitBinaryWhereNode(BinaryWhereNode node) {
        visit(node.getLeft());
        visit(node.getRight());
    }

    protected void visitLeafWhereNode(LeafWhereNode node) {
    }

    protected void visitExistsPredicate(ExistsPredicate existsPredicate) {
    }

    protected void visitInPredicate(InPredicate inPredicate) {
    }

    protected void visitLikePredicate(LikePredicate likePredicate) {
    }

    protected void visitNullPredicate(NullPredicate nullPredicate) {
    }

    protected void visitBetweenPredicate(BetweenPredicate between) {
    }

    protected void visitQuantifiedPredicate(QuantifiedPredicate predicate) {
    }
}
