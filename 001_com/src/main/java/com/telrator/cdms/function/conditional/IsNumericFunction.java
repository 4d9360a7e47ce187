/*
 * Decides by the argument's base type. Numeric types give true outright, strings give true only if
 * BigDecimal parses their trimmed text, and any other type gives false.
 */
package com.telrator.cdms.function.conditional;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;

/**
 * ISNUMERIC(x): true when x is a number, or text that reads as one (surrounding blanks aside);
 * null for a null argument.
 */
public class IsNumericFunction extends AbstractFunction implements FunctionConstants {

    public IsNumericFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
        throws FunctionException
    {
        // Cleared first so a null argument returns with a null result.
        outValue.setNull();
        Value param = values[paramCols[0]];
        if (param.isNull())
            return;
        switch (param.getBaseType()) {
            case 263: // decimal
            case 264: // float
            case 265: // integer
                outValue.setBoolean(true);
                return;
            case 267: // string
                try {
                    // BigDecimal takes a sign, a point and an exponent, so " -1.5e3 " is true,
                    // while "1,000" or "NaN" throws and is false.
                    new BigDecimal(param.toString().trim());
                    outValue.setBoolean(true);
                } catch (NumberFormatException e) {
                    outValue.setBoolean(false);
                }
                return;
            // Other base types, such as a date (261), are never numeric.
            default:
                outValue.setBoolean(false);
        }
    }
}
