package com.telrator.cdms.services.parser;

/**
 * value IS [NOT] NULL.
 */
public class NullPredicate extends WhereNode {

    private Selectable value;

    public NullPredicate() {
    }

    public NullPredicate(Selectable value) {
        this.value = value;
    }

    public Selectable getValue() {
        return value;
    }

    public void setValue(Selectable value) {
        this.value = value;
    }

    public Selectable getLeft() {
        return value;
    }

    public void setLeft(Selectable value) {
        this.value = value;
    }

    public void accept(WhereNodeVisitor visitor) {
        visitor.visitNullPredicate(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        return value + (isNot() ? " IS NOT NULL" : " IS NULL");
    }
}
