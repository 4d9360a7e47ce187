/*
 * Formats a time given in seconds since the epoch as text. With one argument the default pattern
 * is used, and with two the second argument supplies the pattern. Date and datetime arguments are
 * first reduced to epoch seconds through their calendar. A null argument, or any other number of
 * arguments, leaves the result null.
 */
package com.telrator.cdms.function.hive;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class FromUnixTimeFunction extends AbstractFunction {

    private static final String defaultFormat = "yyyy-MM-dd HH:mm:ss";

    public FromUnixTimeFunction(int identifier) {
        super(identifier);
    }

    private String evaluate(Long unixtime, String format) {
        return eval(unixtime, format);
    }

    private String evaluate(Long unixtime) {
        return eval(unixtime, defaultFormat);
    }

    /**
     * A new SimpleDateFormat is built for each call and uses the default zone and locale, so 0
     * formats as "1970-01-01 00:00:00" only when that zone is UTC. An invalid pattern makes the
     * constructor throw IllegalArgumentException.
     */
    private String eval(long unixtime, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        // Seconds are scaled to the milliseconds that Date expects.
        Date date = new Date(unixtime * 1000L);
        return formatter.format(date);
    }

    /**
     * Data types are compared by identity with the factory constants, and every other type is read
     * with getLong. Calendar milliseconds are divided with truncation toward zero, e.g. -1500 ms
     * gives -1 second.
     */
    private static final long getTimeInSeconds(Value v) {
        Long seconds = Long.valueOf(0);
        if (v.getDataType() == DataTypeFactory.DATA_TYPE_DATE || v.getDataType() == DataTypeFactory.DATA_TYPE_DATETIME) {
            seconds = v.getCalendar().getTimeInMillis() / 1000;
        } else {
            seconds = v.getLong();
        }
        return seconds;
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();

        Value param0;
        switch (paramCols.length) {
            case 1:
                param0 = values[paramCols[0]];
                if (!param0.isNull()) {
                    String r = evaluate(Long.valueOf(getTimeInSeconds(param0)));
                    if (r != null) {
                        outValue.setString(r);
                    }
                }
                break;

            case 2:
                param0 = values[paramCols[0]];
                Value param1 = values[paramCols[1]];
                if (!param0.isNull() && !param1.isNull()) {
                    String r = evaluate(Long.valueOf(getTimeInSeconds(param0)), param1.toString());
                    if (r != null) {
                        outValue.setString(r);
                    }
                }
                break;

            default:
                // do nothing
                break;
        }
    }

}
