/*
 * Adds an integer count of a named unit to a date value, as TIMESTAMPADD. The date argument first
 * passes through DateFunctionUtil.convertStringValue. Unless its base type is then 262, it is
 * copied into a new JDBC TIMESTAMP value so every branch can read getLocalTimestamp. The unit name
 * is matched case-insensitively against the SQL_TSI_ names, and the output is validated once a
 * branch has set it.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.date.DateFunctionUtil;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;

public class TimestampAddFunction extends AbstractFunction {
    public TimestampAddFunction(int id) { super(id); }

    public void compute(Value[] args, int[] argIndexes, Value output, QueryExecutionContext qec) throws FunctionException {
        // Set first so a null in any of the three arguments returns a null result.
        output.setNull();
        Value nameValue = args[argIndexes[0]];
        Value valueValue = args[argIndexes[1]];
        Value dateValue = args[argIndexes[2]];
        if (nameValue.isNull() || valueValue.isNull() || dateValue.isNull()) {
            return;
        }
        dateValue = DateFunctionUtil.convertStringValue(dateValue);
        // Copying into a fresh TIMESTAMP value leaves the converted argument itself unchanged.
        if (dateValue.getBaseType() != 262) {
            Value newValue = JdbcDataTypes.TIMESTAMP.createValue();
            newValue.copyFrom(dateValue);
            dateValue = newValue;
        }
        // Upper-casing lets "sql_tsi_day" match the same branch as "SQL_TSI_DAY".
        String datePart = nameValue.toString().toUpperCase();
        if (datePart.equals("SQL_TSI_YEAR")) {
            output.setLocalTimestamp(dateValue.getLocalTimestamp().plusYears(valueValue.getInteger()));
        } else if (datePart.equals("SQL_TSI_QUARTER")) {
            // A quarter is three months, so a count of 2 adds 6 months.
            output.setLocalTimestamp(dateValue.getLocalTimestamp().plusMonths(3*valueValue.getInteger()));
        } else if (datePart.equals("SQL_TSI_MONTH")) {
            // Adding months to a day the target month lacks lands on that month's last day, so Jan
            // 31 plus 1 month gives Feb 28 in a non-leap year.
            output.setLocalTimestamp(dateValue.getLocalTimestamp().plusMonths(valueValue.getInteger()));
        } else if (datePart.equals("SQL_TSI_WEEK")) {
            output.setLocalTimestamp(dateValue.getLocalTimestamp().plusWeeks(valueValue.getInteger()));
        } else if (datePart.equals("SQL_TSI_DAY")) {
            output.setLocalTimestamp(dateValue.getLocalTimestamp().plusDays(valueValue.getInteger()));
        } else if (datePart.equals("SQL_TSI_HOUR")) {
            output.setLocalTimestamp(dateValue.getLocalTimestamp().plusHours(valueValue.getInteger()));
        } else if (datePart.equals("SQL_TSI_MINUTE")) {
            output.setLocalTimestamp(dateValue.getLocalTimestamp().plusMinutes(valueValue.getInteger()));
        } else if (datePart.equals("SQL_TSI_SECOND")) {
            output.setLocalTimestamp(dateValue.getLocalTimestamp().plusSeconds(valueValue.getInteger()));
        } else if (datePart.equals("SQL_TSI_FRAC_SECOND")) {
            // The fractional unit adds milliseconds, so a count of 1500 adds 1.5 seconds.
            output.setLocalTimestamp(dateValue.getLocalTimestamp().plusMillis(valueValue.getInteger()));
        } else {
            // Unknown unit names throw, and the error labels the call TIMESTAMPADD.
            throw new FunctionException(3953172, new Object[] { "TIMESTAMPADD", datePart });
        }
        // Reached only after a branch has set the output; an unknown unit throws before this
        // point.
        output.validate(false);
    }
}
