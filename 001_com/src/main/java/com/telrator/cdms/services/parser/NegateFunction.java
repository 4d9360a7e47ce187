package com.telrator.cdms.services.parser;

/**
 * The unary minus applied to an operand.
 */
public class NegateFunction extends Function {

    public NegateFunction(Selectable operand) {
        super("-");
        addArgument(operand);
    }

    public String toString() {
        return "-" + getArgument(0);
    }
}
