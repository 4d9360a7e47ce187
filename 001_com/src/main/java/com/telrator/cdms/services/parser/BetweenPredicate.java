package com.telrator.cdms.services.parser;

/**
 * value [NOT] BETWEEN lower AND upper, a leaf whose left side is the value; it stands for
 * value >= lower AND value <= upper.
 */
public class BetweenPredicate extends LeafWhereNode {

    private Selectable lower;
    private Selectable upper;

    public BetweenPredicate(Selectable value, Selectable lower, Selectable upper) {
        super(value, "BETWEEN", null);
        this.lower = lower;
        this.upper = upper;
    }

    public Selectable getValue() {
        return getLeft();
    }

    public void setValue(Selectable value) {
        setLeft(value);
    }

    public Selectable getLower() {
        return lower;
    }

    public void setLower(Selectable lower) {
        this.lower = lower;
    }

    public Selectable getUpper() {
        return upper;
    }

    public void setUpper(Selectable upper) {
        this.upper = upper;
    }

    /**
     * The comparison value >= lower (value < lower when negated).
     */
    public LeafWhereNode getLowerNode() {
        return new LeafWhereNode(getLeft(), isNot() ? "<" : ">=", lower);
    }

    /**
     * The comparison value <= upper (value > upper when negated).
     */
    public LeafWhereNode getUpperNode() {
        return new LeafWhereNode(getLeft(), isNot() ? ">" : "<=", upper);
    }

    public void accept(WhereNodeVisitor visitor) {
        visitor.visitBetweenPredicate(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        return getLeft() + (isNot() ? " NOT BETWEEN " : " BETWEEN ") + lower + " AND " + upper;
    }
}
