/*
 * An infix call whose operator is stored as the function name, with two arguments: left at index 0
 * and right at index 1.
 */
package com.telrator.cdms.services.parser;

/**
 * An infix operator (+, -, *, /, ||) applied to two operands.
 */
public class BinaryFunction extends Function {

    public BinaryFunction(String operator, Selectable left, Selectable right) {
        super(operator);
        addArgument(left);
        addArgument(right);
    }

    /**
     * Always parenthesized; for example, + applied to a and b gives (a + b).
     */
    public String toString() {
        return "(" + getArgument(0) + " " + getFunctionName() + " " + getArgument(1) + ")";
    }
}
