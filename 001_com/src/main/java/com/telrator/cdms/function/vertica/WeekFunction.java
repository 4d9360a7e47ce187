package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.Calendar;

/**
 * Returns the week of the year for DATE or TIMESTAMP, a int between [1,53].
 * <p>
 * <b>Signature:</b> <code>WEEK(DATE/TIMESTAMP)</code><br>
 * <b>Returns:</b> <code>INTEGER</code><br>
 * <b>Category:</b> Date & Time<br>
 * <p>
 * <b>Notes:</b><br>
 * Returns the numeric week number of the supplied date value. The numeric week number is the number of the seven-day period that this day is in.
 */
public class WeekFunction extends AbstractFunction {

    public WeekFunction(int identifier) {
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
                // Only the local v is replaced; the values array is left unchanged.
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
                case 262: // timestamp
                    Calendar cal = v.getCalendar();
                    // The week containing January 1 is the first week.
                    cal.setMinimalDaysInFirstWeek(1);
                    result.setLong(cal.get(Calendar.WEEK_OF_YEAR));
                // Base types other than 261 and 262 leave the result NULL.
                default:
            }
        }
    }

}
