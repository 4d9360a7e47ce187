/*
 * Computes the concatenation operator into a caller-supplied output Value. A null in any argument
 * makes the whole result null. Otherwise the output's base type decides between joining two array
 * operands element by element and joining the text of every argument in order.
 */
package com.telrator.cdms.function.operator;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class ConcatOpFunction extends AbstractFunction implements FunctionConstants {
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.operator.ConcatOpFunction");

    public ConcatOpFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value values[], int[] valParamCols, Value value, QueryExecutionContext qec)
            throws FunctionException {

        // All arguments are checked for null before any output is written, so a null anywhere
        // yields null even when the earlier arguments are non-null.
        for (int ndx = 0; ndx < valParamCols.length; ++ndx) {
            Value sValue = values[valParamCols[ndx]];

            if (sValue.isNull()) {
                value.setNull();
                return;
            }
        }

        // 4100: array result, concatenate the elements of both operands
        if (value.getBaseType() == 4100) {
            // The array case reads only the first two argument columns.
            Value first = values[valParamCols[0]];
            Value second = values[valParamCols[1]];
            int length1 = first.getNumElements();
            int length2 = second.getNumElements();

            value.setNumElements(length1 + length2);
            for (int j = 0; j < length1; j++) {
                value.getValue(j).copyFrom(first.getValue(j));
            }
            // The second operand is copied from its last element backwards, but its element k
            // still lands at index length1 + k. With [a,b] and [c], j=0 copies c into slot 2,
            // giving [a,b,c].
            for (int j = 0; j < length2; j++) {
                value.getValue(length1 + length2 - 1 - j).copyFrom(second.getValue(length2 - 1 - j));
            }
        }
        else {
            // Each argument's toString() is appended in column order, so 'ab' and 'c' give 'abc'.
            StringBuffer buffer = new StringBuffer();

            for (int ndx = 0; ndx < valParamCols.length; ++ndx) {
                Value sValue = values[valParamCols[ndx]];

                buffer.append(sValue.toString());
            }

            value.setString(buffer.toString());
        }
    }

}
