package com.telrator.cdms.services.parser;

/**
 * value op ALL|SOME|ANY (subquery).
 */
public class QuantifiedPredicate extends WhereNode {

    private Selectable value;
    private final String op;
    private final String quantifier;
    private QueryExpression subquery;

    public QuantifiedPredicate(Selectable value, String op, String quantifier, QueryExpression subquery) {
        this.value = value;
        this.op = op;
        this.quantifier = quantifier;
        this.subquery = subquery;
    }

    public Selectable getValue() {
        return value;
    }

    public void setValue(Selectable value) {
        this.value = value;
    }

    public String getOp() {
        return op;
    }

    public String getQuantifier() {
        return quantifier;
    }

    public QueryExpression getSubquery() {
        return subquery;
    }

    public void accept(WhereNodeVisitor visitor) {
        visitor.visitQuantifiedPredicate(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        return notPrefix() + value + " " + op + " " + quantifier + " (" + subquery + ")";
    }
}
