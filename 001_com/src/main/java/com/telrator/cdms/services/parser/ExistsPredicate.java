/*
 * Holds an EXISTS condition as a leaf of the WHERE tree; its only operand is a subquery, not left
 * or right sides.
 */
package com.telrator.cdms.services.parser;

/**
 * [NOT] EXISTS (subquery): a leaf without sides.
 */
public class ExistsPredicate extends LeafWhereNode {

    private QueryExpression subquery;

    public ExistsPredicate(QueryExpression subquery) {
        // The operator is fixed to "EXISTS"; a NOT form is carried by the leaf's negation, which
        // notPrefix renders.
        setOp("EXISTS");
        this.subquery = subquery;
    }

    public QueryExpression getSubquery() {
        return subquery;
    }

    public void setSubquery(QueryExpression subquery) {
        this.subquery = subquery;
    }

    public void accept(WhereNodeVisitor visitor) {
        visitor.visitExistsPredicate(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        // Whatever notPrefix() returns comes first, then "EXISTS (" and the subquery text.
        return notPrefix() + "EXISTS (" + subquery + ")";
    }
}
