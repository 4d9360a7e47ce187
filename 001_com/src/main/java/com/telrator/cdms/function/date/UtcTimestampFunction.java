/*
 * Converts one numeric argument, read as seconds since the epoch, into a calendar result, and a
 * null argument gives a null result. A decimal argument of base type 263 is first checked against
 * the long range and then narrowed. Every value is then checked against the largest seconds count
 * that can still be turned into milliseconds. A value outside either bound raises
 * FunctionException 3954010 carrying that value.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;
import java.util.Calendar;

public class UtcTimestampFunction extends AbstractFunction implements FunctionConstants {

    /**
     * These bounds reject a decimal whose integer part does not fit in a long, because longValue()
     * would otherwise keep only its low-order bits.
     */
    private static final BigDecimal LONG_MAX = new BigDecimal(Long.MAX_VALUE);
    private static final BigDecimal LONG_MIN = new BigDecimal(Long.MIN_VALUE);

    public UtcTimestampFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        // The result is cleared first, so every path that sets no value ends with a null result.
        outValue.setNull();

        Value param0 = values[paramCols[0]];
        if (!param0.isNull()) {
            long lo;
            if (param0.getDataType().getBaseType() == 263) {
                BigDecimal big = param0.getBigDecimal();
                if ((big.compareTo(LONG_MAX) == 1) || (big.compareTo(LONG_MIN) == -1)) {
                    throw new FunctionException(3954010, new Object[] { big.toPlainString() });
                }
                lo = big.longValue();
            } else {
                lo = param0.getLong();
            }
            // seconds must stay convertible to milliseconds without overflowing a long
            if ((lo > 9223372036854775L) || (lo < -9223372036854775L)) {
                // Example: 9223372036854775 seconds times 1000 is 9223372036854775000, just under
                // Long.MAX_VALUE, so the largest accepted magnitude cannot wrap in the
                // multiplication below.
                throw new FunctionException(3954010, new Object[] { lo });
            }
            // Calendar.getInstance uses the default zone and locale. setTimeInMillis fixes the
            // instant, so the zone only affects the calendar's field view.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(lo * 1000);
            outValue.setCalendar(c);
        }
    }

}
