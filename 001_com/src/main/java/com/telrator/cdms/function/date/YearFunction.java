/*
 * Extracts the year of one argument as an integer, choosing how by the argument's base type code.
 * Codes 261 and 262 read the year directly, and code 271 does the same but flips the sign when the
 * value is negative. Code 267 is treated as text and parsed by DateFunctionUtil.extractDatePart.
 * Any other type, and a null argument, give a null result.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.Calendar;

public class YearFunction extends AbstractFunction implements FunctionConstants {
    private static Logger logger = Logger.getLogger(YearFunction.class.getName());

    public YearFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();

        Value param0 = values[paramCols[0]];
        if (!param0.isNull()) {
            // i is a sign multiplier that stays 1 unless a type 271 value is negative.
            int i = 1;

            // case labels are value base type codes
            switch (param0.getBaseType()) {
                case 271:
                    if (param0.isNegative()) {
                        i = -1;
                    }
                    //$FALL-THROUGH$
                case 261:
                case 262:
                    // Example: a negative type 271 value whose getYear() is 5 yields -5. These
                    // types pass true as setInteger's second argument, while the string branch
                    // passes false.
                    outValue.setInteger(i * param0.getYear(), true);
                    break;

                case 267: {
                    String arg = param0.toString();
                    // A string with no readable year gives null here, and that is turned into
                    // FunctionException 3953123 naming YEAR and the raw string rather than a null
                    // result.
                    Integer year = DateFunctionUtil.extractDatePart(arg, Calendar.YEAR);
                    if (year == null) {
                        throw new FunctionException(3953123, new Object[] { "YEAR", arg });
                    }
                    outValue.setInteger(year, false);
                    break;
                }

                default:
                    // do nothing
                    break;
            }
        }
    }
}
