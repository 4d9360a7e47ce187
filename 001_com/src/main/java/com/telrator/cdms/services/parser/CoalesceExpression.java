package com.telrator.cdms.services.parser;

/**
 * COALESCE(a, b, ...): the first of its arguments that is not null.
 */
public class CoalesceExpression extends Function {

    public CoalesceExpression() {
        super("COALESCE");
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }
}
