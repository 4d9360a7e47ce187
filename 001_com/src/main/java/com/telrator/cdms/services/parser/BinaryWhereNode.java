/*
 * Combines two conditions with one connective: and being true means AND and false means OR, so
 * isAnd and isOr always return opposite values.
 */
package com.telrator.cdms.services.parser;

/**
 * Two conditions joined by AND or OR.
 */
public class BinaryWhereNode extends WhereNode {

    private WhereNode left;
    private WhereNode right;
    /**
     * Defaults to AND, so the no-argument constructor gives an AND node whose two sides stay null
     * until setLeft and setRight are called.
     */
    private boolean and = true;

    public BinaryWhereNode() {
    }

    public BinaryWhereNode(WhereNode left, boolean and, WhereNode right) {
        this.left = left;
        this.and = and;
        this.right = right;
    }

    public WhereNode getLeft() {
        return left;
    }

    public void setLeft(WhereNode left) {
        this.left = left;
    }

    public WhereNode getRight() {
        return right;
    }

    public void setRight(WhereNode right) {
        this.right = right;
    }

    public boolean isAnd() {
        return and;
    }

    public boolean isOr() {
        return !and;
    }

    public void setAnd() {
        this.and = true;
    }

    public void setOr() {
        this.and = false;
    }

    public void accept(WhereNodeVisitor visitor) {
        visitor.visitBinaryWhereNode(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        // Always wrapped in parentheses, for example (a OR b), with the output of notPrefix placed
        // in front.
        return notPrefix() + "(" + left + (and ? " AND " : " OR ") + right + ")";
    }
}
