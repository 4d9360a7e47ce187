/*
 * Models a quantified comparison against a subquery as a where-tree leaf. The compared value sits
 * in the leaf's left slot, the right slot stays null, and the constructor sets either the ALL flag
 * or the SOME/ANY flag.
 */
package com.telrator.cdms.services.parser;

/**
 * value op ALL|SOME|ANY (subquery): a leaf whose left side is the value, marked ALL or SOME/ANY.
 */
public class QuantifiedPredicate extends LeafWhereNode {

    private final String quantifier;
    private QueryExpression subquery;

    public QuantifiedPredicate(Selectable value, String op, String quantifier, QueryExpression subquery) {
        super(value, op, null);
        this.quantifier = quantifier;
        this.subquery = subquery;
        // The quantifier is matched without regard to case, and anything other than ALL counts as
        // SOME/ANY; "any" and "Some" both set the SOME/ANY flag.
        if ("ALL".equalsIgnoreCase(quantifier)) {
            setALL(true);
        } else {
            setSomeAny(true);
        }
    }

    public Selectable getValue() {
        return getLeft();
    }

    public void setValue(Selectable value) {
        setLeft(value);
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
        return notPrefix() + getLeft() + " " + getOp() + " " + quantifier + " (" + subquery + ")";
    }
}
