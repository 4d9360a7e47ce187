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
 * <b>Signature:</b> <code>WEEK_ISO(DATE/TIMESTAMP)</code><br>
 * <b>Returns:</b> <code>INTEGER</code><br>
 * <b>Category:</b> Date & Time<br>
 * <p>
 * <b>Notes:</b><br>
 * Weeks begin on Monday. If the first week of a year has at least four days, it is treated as week 1, and no week 0 exists.
 */
public class WeekISOFunction extends AbstractFunction {

    public WeekISOFunction(int identifier) {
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
                case 262: // timestamp
                    Calendar cal = v.getCalendar();
                    // ISO 8601: weeks start on Monday and the first week has at least four days.
                    cal.setMinimalDaysInFirstWeek(4);
                    // Both settings must be made before get(). For example, Friday 2021-01-01 then
                    // gives 53 because it falls in the last week of 2020, and Monday 2018-12-31
                    // gives 1.
                    cal.setFirstDayOfWeek(Calendar.MONDAY);
                    // The week number alone does not say which year it belongs to. YEAR_ISO
                    // supplies the matching year.
                    result.setLong(cal.get(Calendar.WEEK_OF_YEAR));
                default:
            }
        }
    }

}
