/*
 * Computes a date difference in one of two forms chosen by the number of parameter columns. With
 * two arguments, both are parsed as yyyy-MM-dd strings in UTC and the whole days from the second
 * to the first are returned. Otherwise the first argument names a unit, and the span from the
 * second to the third argument is measured with Joda-Time according to the second argument's base
 * type. An unknown unit name, or a unit that does not fit the type, raises FunctionException
 * 3953172, and any null argument gives a null result.
 */
package com.telrator.cdms.function.hive;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.Seconds;
import org.joda.time.Weeks;
import org.joda.time.Years;

public class DateDiffFunction extends AbstractFunction {

    private final SimpleDateFormat formatter;

    public DateDiffFunction(int identifier) {
        super(identifier);

        this.formatter = new SimpleDateFormat("yyyy-MM-dd");
        // Pinning the formatter to UTC keeps day boundaries free of daylight-saving shifts, so two
        // parsed dates differ by a whole number of days.
        this.formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private Integer evaluate(String dateString1, String dateString2) {
        long diffInMilliSeconds;
        try {
            // DateFormat.parse(String) reads only a leading date and ignores any trailing text,
            // such as a time part, instead of rejecting it.
            diffInMilliSeconds = formatter.parse(dateString1.toString()).getTime() - formatter.parse(dateString2.toString()).getTime();
        } catch (ParseException e) {
            return null;
        }

        // 24*60*60*1000 is 86400000 and fits in an int. Example: "2024-03-10" minus "2024-03-01"
        // is 777600000 ms, which gives 9. The division truncates toward zero and the result is
        // narrowed to int.
        return (int) (diffInMilliSeconds / (24 * 60 * 60 * 1000));
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();

        // Both columns are read before the length check, so every call needs at least two
        // parameter columns.
        Value param0 = values[paramCols[0]];
        Value param1 = values[paramCols[1]];
        if (paramCols.length == 2) {
            if (!param0.isNull() && !param1.isNull()) {
                Integer v = evaluate(param0.toString(), param1.toString());
                if (v != null) {
                    // The second argument to setInteger is true exactly when the day count is
                    // negative.
                    outValue.setInteger(v, v < 0);
                }
            }
            return;
        }

        // This form reads a third column, so paramCols must have at least three entries here.
        Value param2 = values[paramCols[2]];
        if (!param0.isNull() && !param1.isNull() && !param2.isNull()) {
            // case labels are value base type codes
            switch (param0.getBaseType()) {
                case 267: {
                    // Lowercasing makes unit names match regardless of case, e.g. "YYYY" matches
                    // "yyyy".
                    String input = param0.toString().toLowerCase();
                    Period period;
                    // In every unit branch, 261 values are read as LocalDate and 262 values as
                    // LocalTimestamp, and other unlisted types leave null. yearsBetween counts
                    // complete years only, so 2020-06-01 to 2021-05-31 gives 0.
                    if (input.equals("year") || input.equals("years") || input.equals("yy") || input.equals("yyyy")) {
                        switch (param1.getBaseType()) {
                            case 261:
                                Years y = Years.yearsBetween(param1.getLocalDate(), param2.getLocalDate());
                                outValue.setLong(y.getYears());
                                break;

                            case 262:
                                Years y2 = Years.yearsBetween(param1.getLocalTimestamp(), param2.getLocalTimestamp());
                                outValue.setLong(y2.getYears());
                                break;

                            case 268:
                                throw new FunctionException(3953172, new Object[] { "DATEDIFF", input });

                            default:
                                break;
                        }
                    } else if (input.equals("quarter") || input.equals("qq") || input.equals("q")) {
                        switch (param1.getBaseType()) {
                            case 261:
                                Months m = Months.monthsBetween(param1.getLocalDate(), param2.getLocalDate());
                                outValue.setLong(m.getMonths() / 3);
                                break;

                            case 262:
                                Months m2 = Months.monthsBetween(param1.getLocalTimestamp(), param2.getLocalTimestamp());
                                outValue.setLong(m2.getMonths() / 3);
                                break;

                            case 268:
                                throw new FunctionException(3953172, new Object[] { "DATEDIFF", input });

                            default:
                                break;
                        }
                    } else if (input.equals("month") || input.equals("months") || input.equals("mm") || input.equals("m")) {
                        switch (param1.getBaseType()) {
                            case 261:
                                Months m = Months.monthsBetween(param1.getLocalDate(), param2.getLocalDate());
                                outValue.setLong(m.getMonths());
                                break;

                            case 262:
                                Months m2 = Months.monthsBetween(param1.getLocalTimestamp(), param2.getLocalTimestamp());
                                outValue.setLong(m2.getMonths());
                                break;

                            case 268:
                                throw new FunctionException(3953172, new Object[] { "DATEDIFF", input });

                            default:
                                break;
                        }
                    } else if (input.equals("week") || input.equals("wk") || input.equals("ww")) {
                        switch (param1.getBaseType()) {
                            case 261:
                                Weeks w = Weeks.weeksBetween(param1.getLocalDate(), param2.getLocalDate());
                                outValue.setLong(w.getWeeks());
                                break;

                            case 262:
                                Weeks w2 = Weeks.weeksBetween(param1.getLocalTimestamp(), param2.getLocalTimestamp());
                                outValue.setLong(w2.getWeeks());
                                break;

                            case 268:
                                throw new FunctionException(3953172, new Object[] { "DATEDIFF", input });

                            default:
                                break;
                        }
                    } else if (input.equals("day") || input.equals("days") || input.equals("dd") || input.equals("d")) {
                        switch (param1.getBaseType()) {
                            case 261:
                                Days d = Days.daysBetween(param1.getLocalDate(), param2.getLocalDate());
                                outValue.setLong(d.getDays());
                                break;

                            case 262:
                                Days d2 = Days.daysBetween(param1.getLocalTimestamp(), param2.getLocalTimestamp());
                                outValue.setLong(d2.getDays());
                                break;

                            case 268:
                                throw new FunctionException(3953172, new Object[] { "DATEDIFF", input });

                            default:
                                break;
                        }
                    } else if (input.equals("hour") || input.equals("hours") || input.equals("hh")) {
                        switch (param1.getBaseType()) {
                            case 261:
                                throw new FunctionException(3953172, new Object[] { "DATEDIFF", input });

                            case 262:
                                Hours h = Hours.hoursBetween(param1.getLocalTimestamp(), param2.getLocalTimestamp());
                                outValue.setLong(h.getHours());
                                break;

                            case 268:
                                Hours h2 = Hours.hoursBetween(param1.getLocalTime(), param2.getLocalTime());
                                outValue.setLong(h2.getHours());
                                break;

                            default:
                                break;
                        }
                    } else if (input.equals("minute") || input.equals("minutes") || input.equals("mi") || input.equals("n")) {
                        switch (param1.getBaseType()) {
                            case 261:
                                throw new FunctionException(3953172, new Object[] { "DATEDIFF", input });

                            case 262:
                                Minutes m = Minutes.minutesBetween(param1.getLocalTimestamp(), param2.getLocalTimestamp());
                                outValue.setLong(m.getMinutes());
                                break;

                            case 268:
                                Minutes m2 = Minutes.minutesBetween(param1.getLocalTime(), param2.getLocalTime());
                                outValue.setLong(m2.getMinutes());
                                break;

                            default:
                                break;
                        }
                    } else if (input.equals("second") || input.equals("seconds") || input.equals("s") || input.equals("ss")) {
                        // s is assigned only for base type 268.
                        Seconds s = null;
                        switch (param1.getBaseType()) {
                            case 261:
                                throw new FunctionException(3953172, new Object[] { "DATEDIFF", input });

                            case 262:
                                // Reading both local timestamps as UTC instants keeps
                                // daylight-saving offsets out of the span. Dividing by 1000
                                // truncates toward zero, e.g. 1500 ms gives 1 and -1500 ms gives
                                // -1.
                                outValue.setLong((param2.getLocalTimestamp().toDateTime(DateTimeZone.UTC).getMillis()
                                    - param1.getLocalTimestamp().toDateTime(DateTimeZone.UTC).getMillis()) / 1000);
                                break;

                            case 268:
                                s = Seconds.secondsBetween(param1.getLocalTime(), param2.getLocalTime());
                                break;

                            default:
                                break;
                        }
                        if (s != null) {
                            outValue.setLong(s.getSeconds());
                        }
                    } else if (input.equals("millisecond") || input.equals("milliseconds") || input.equals("ms")) {
                        period = null;
                        switch (param1.getBaseType()) {
                            case 261:
                                throw new FunctionException(3953172, new Object[] { "DATEDIFF", input });

                            case 262:
                                // Both ends are read as UTC instants, so the millisecond span is taken as a long.
                                outValue.setLong(param2.getLocalTimestamp().toDateTime(DateTimeZone.UTC).getMillis()
                                    - param1.getLocalTimestamp().toDateTime(DateTimeZone.UTC).getMillis());
                                break;

                            case 268:
                                // A Period of type millis expresses the whole span between the two
                                // times in milliseconds rather than splitting it into fields.
                                period = new Period(param1.getLocalTime(), param2.getLocalTime(), PeriodType.millis());
                                break;

                            default:
                                break;
                        }
                        if (period != null) {
                            outValue.setLong(period.getMillis());
                        }
                    } else {
                        // Any unit name not matched above is rejected instead of giving null.
                        throw new FunctionException(3953172, new Object[] { "DATEDIFF", input });
                    }
                    break;
                }

                default:
                    // do nothing
                    break;
            }
        }
    }
}
