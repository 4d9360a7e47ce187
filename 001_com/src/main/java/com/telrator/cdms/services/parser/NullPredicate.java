/*
 * Reuses the comparison node with the operator IS NULL and no right side; the tested value sits in
 * the left slot, and NOT is written as IS NOT NULL.
 */
package com.telrator.cdms.services.parser;

/**
 * value IS [NOT] NULL: a leaf whose left side is the value.
 */
public class NullPredicate extends LeafWhereNode {

    /**
     * The tested value stays null until setValue is called.
     */
    public NullPredicate() {
        setOp("IS NULL");
    }

    public NullPredicate(Selectable value) {
        super(value, "IS NULL", null);
    }

    public Selectable getValue() {
        return getLeft();
    }

    public void setValue(Selectable value) {
        setLeft(value);
    }

    public void accept(WhereNodeVisitor visitor) {
        visitor.visitNullPredicate(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        return getLeft() + (isNot() ? " IS NOT NULL" : " IS NULL");
    }
}
