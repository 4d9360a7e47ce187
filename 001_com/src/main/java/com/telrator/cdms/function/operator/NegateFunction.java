/*
 * Implements unary minus: a null operand gives a null result, and otherwise the operand's base
 * type chooses how the negated value is written into outValue.
 */
package com.telrator.cdms.function.operator;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * A function to implement the unary operator -
 */
public class NegateFunction extends AbstractFunction implements FunctionConstants {
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.operator.NegateFunction");

    public NegateFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        Value operand = values[paramCols[0]];
        if (operand.isNull()) {
            outValue.setNull();
            return;
        }
        // Base types not listed leave outValue unchanged.
        switch (operand.getBaseType()) {
            case 265:
                outValue.setLong(operand.getLong());
                // The value is copied and the sign is flipped through the negate flag, set to the
                // inverse of the operand's isNegative().
                outValue.negate(!operand.isNegative());
                break;
            case 271:
            case 272:
                // Intervals are copied whole and only the sign flag is inverted, so a negative
                // interval gives a positive one.
                outValue.copyFrom(operand);
                outValue.negate(!operand.isNegative());
                break;
            case 264:
                outValue.setDouble(-operand.getDouble());
                break;
            case 263:
            case 267:
                try {
                    // A NumberFormatException from getBigDecimal() becomes error 3953121 with its
                    // message.
                    outValue.setBigDecimal(operand.getBigDecimal().negate());
                }
                catch (NumberFormatException ex) {
                    throw new FunctionException(3953121, new Object[]{ex.getMessage()});
                }
                break;
        }
    }
}
