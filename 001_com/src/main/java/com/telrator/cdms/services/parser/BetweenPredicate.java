package com.telrator.cdms.services.parser;

/**
 * value [NOT] BETWEEN lower AND upper; it stands for value >= lower AND value <= upper.
 */
public class BetweenPredicate extends WhereNode {

    private Selectable value;
    private Selectable lower;
    private Selectable upper;

    public BetweenPredicate(Selectable value, Selectable lower, Selectable upper) {
        this.value = value;
        this.lower = lower;
        this.upper = upper;
    }

    public Selectable getValue() {
        return value;
    }

    public void setValue(Selectable value) {
        this.value = value;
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
        return new LeafWhereNode(value, isNot() ? "<" : ">=", lower);
    }

    /**
     * The comparison value <= upper (value > upper when negated).
     */
    public LeafWhereNode getUpperNode() {
        return new LeafWhereNode(value, isNot() ? ">" : "<=", upper);
    }

    public void accept(WhereNodeVisitor visitor) {
        visitor.visitBetweenPredicate(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        return value + (isNot() ? " NOT BETWEEN " : " BETWEEN ") + lower + " AND " + upper;
    }
}
