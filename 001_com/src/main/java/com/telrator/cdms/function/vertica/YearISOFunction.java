package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * Returns the ISO year for the specified DATE or TIMESTAMP value.
 * <p>
 * <b>Signature:</b> <code>YEAR_ISO(DATE/TIMESTAMP)</code><br>
 * <b>Returns:</b> <code>INTEGER</code><br>
 * <b>Category:</b> Date & Time<br>
 * <p>
 * <b>Notes:</b><br>
 * This function is useful for weeks that have fewer than seven days, because those days may hold the year value for the previous, rather than present, year.
 */
public class YearISOFunction extends AbstractFunction {

    public YearISOFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] argumentIndices, Value result, QueryExecutionContext context) throws FunctionException {
        result.setNull();
        Value v = values[argumentIndices[0]];

        if (!v.isNull()) {
            // Text is parsed as TIMESTAMP first and then as DATE. If the DATE parse also fails,
            // its exception propagates out of compute.
            if (v.getBaseType() == 267) { // text
                // This might really be a timestamp, rather than just a date. Change the type if we're wrong.
                String value = v.toString();
                v = JdbcDataTypes.TIMESTAMP.createValue();
                try {
                    v.setString(value);
                } catch (Exception e) {
                    v = JdbcDataTypes.DATE.createValue();
                    v.setString(value);
                }
            }
            switch (v.getBaseType()) {
                case 261: // date
                    // The week-based year can differ from the calendar year near January 1. Under
                    // ISO weeks, 2021-01-01 belongs to 2020 and 2018-12-31 belongs to 2019.
                    result.setInteger(v.getLocalDate().getWeekyear(), true);
                    break;
                case 262: // timestamp
                    // Only the date part decides the week-based year; the time of day has no
                    // effect.
                    result.setInteger(v.getLocalTimestamp().getWeekyear(), true);
                    break;
                // Base types other than 261 and 262 leave the result NULL.
                default:
            }
        }
    }

}
