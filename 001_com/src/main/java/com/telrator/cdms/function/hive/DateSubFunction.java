/*
 * Subtracts a whole number of days from a yyyy-MM-dd date string and returns the result in the
 * same form, reusing one formatter and one calendar across calls. A null date, or a string that
 * fails to parse, leaves the result null. A negative day count moves the date forward.
 */
package com.telrator.cdms.function.hive;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateSubFunction extends AbstractFunction implements FunctionConstants {

    private final SimpleDateFormat formatter;
    private final Calendar calendar;

    public DateSubFunction(int identifier) {
        super(identifier);

        // The formatter and the calendar both use the default zone, so a parsed date and its
        // formatted result agree on which day is meant.
        this.formatter = new SimpleDateFormat("yyyy-MM-dd");
        this.calendar = Calendar.getInstance();
    }

    private String evaluate(String dateString1, Integer days) {
        try {
            calendar.setTime(formatter.parse(dateString1.toString()));
        } catch (ParseException e) {
            return null;
        }

        // Negating the count lets Calendar.add do the subtraction, e.g. "2020-03-01" minus 1 gives
        // "2020-02-29".
        calendar.add(Calendar.DATE, -days);
        Date newDate = calendar.getTime();
        return formatter.format(newDate);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();

        Value param0 = values[paramCols[0]];
        if (!param0.isNull()) {
            String v = evaluate(param0.toString(), values[paramCols[1]].getInteger());
            if (v != null) {
                outValue.setString(v);
            }
        }
    }
}
