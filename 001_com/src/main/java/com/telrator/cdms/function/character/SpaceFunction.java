/*
 * Returns a string of as many spaces as the argument's value, or null when the argument is null or
 * negative.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class SpaceFunction extends AbstractFunction implements FunctionConstants {
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.SpaceFunction");

    public SpaceFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {
        outValue.setNull();


        Value param0 = values[paramCols[0]];
        if (param0.isNull()) {
            return;
        }

        long l;
        // For base type 263 the value is read as a BigDecimal, so 3.9 yields 3 spaces.
        if (param0.getDataType().getBaseType() == 263) {
            l = param0.getBigDecimal().longValue(); // truncates any fractional part
        } else {
            l = param0.getLong();
        }

        // Counts above Integer.MAX_VALUE raise FunctionException 3952020 with the argument; this
        // check has to come before the int cast, which would otherwise wrap.
        if (l > Integer.MAX_VALUE) {
            throw new FunctionException(3952020, new Object[]{param0});
        }
        // A negative count leaves the result null, while zero gives the empty string.
        if (l < 0L) {
            return;
        }
        int space = (int) l;
        StringBuffer buffer = new StringBuffer(space);
        for (int ndx = 0; ndx < space; ndx++) {
            buffer.append(" ");
        }

        outValue.setString(buffer.toString());
    }
}
