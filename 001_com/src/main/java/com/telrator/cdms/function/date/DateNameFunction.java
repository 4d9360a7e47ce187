/*
 * Returns one named component of a date or time value as text: the first argument names the part,
 * such as year, qq, dw or ns, and the second holds the value. compute lower-cases the part name
 * and picks a branch by its aliases. Then, by the value's base type, it writes the component as a
 * string, throws FunctionException 3953172 with the function name and part, or leaves the result
 * null. Month and weekday names come from DateTimeFormat arrays, and getQuarter turns a month into
 * a quarter number.
 */
package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.DateTimeFormat;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DateNameFunction extends AbstractFunction implements FunctionConstants {
	private static Logger	logger				= Logger.getLogger(DateNameFunction.class.getName());

	private static final DateTime		EPOCH			= new DateTime(0L, DateTimeZone.UTC); // January 1, 1970 at Midnight is epoch start.

	public DateNameFunction(final int identifier) {
		super(identifier);
	}

	/**
	 *
	 * @param paramValues An array of values for the function parameters.
	 * @param paramCols An array of column indexes in <code>paramValues</code>, representing a function argument.
	 * <p>For each function argument, its column index has a corersponding element in <code>paramCols</code>.
	 * Each function argument's value can be retrieved from <code>paramValues</code> using the argument's column index.
	 * For example, if the first function argument's column index was 15, the following code block retrieves the argument's value:
	 * <code><br><br>Value v1 = paramValues[15]
	 * 		<br>String s = v1.getString()</code>
	 * </p>
	 * @param result The expected return value of the function.
	 * @param qec The Query Execution Context; an object representing the current context of the Query Execution Engine.
	 * @throws FunctionException if any error is encountered executing the function.
	 */
	@Override
	public void compute(final Value[] paramValues, final int[] paramCols, final Value result, final QueryExecutionContext qec) throws FunctionException {
		// The result starts null, so a null part or date, or a type with no matching case, ends
		// with a null result rather than an error.
		result.setNull();
		Value part = paramValues[paramCols[0]];
		Value date = paramValues[paramCols[1]];
		if (part.isNull() || date.isNull()) { return; }

		// Only string part names are evaluated.
		switch (part.getBaseType()) {
			case 267 :
				break;

			// A part of any base type other than 267 also gives a null result, not an exception.
			default :
				result.validate(false);
				return;
		}

		// Matching ignores case, so 'YYYY' and 'yyyy' both reach the year branch.
		String input = part.toString().toLowerCase();
		if ("year".equals(input) || "years".equals(input) || "yy".equals(input) || "yyyy".equals(input)) {
			// Only base types 261 and 262 yield a year; 268 is rejected, and any other type leaves
			// the result null.
			switch (date.getBaseType()) {
				case 261 :
				case 262 :
					result.setString(Integer.toString(date.getYear()));
					break;
				case 268 :
					throw new FunctionException(3953172, new Object[]{"DATENAME", input});
				default :
					break;
			}
		} else if ("quarter".equals(input) || "qq".equals(input) || "q".equals(input)) {
			// Unlike the other branches, quarter never throws, because getQuarter falls back to 1
			// for type 268 and unknown types.
			result.setString(Integer.toString(getQuarter(date)));
		} else if ("month".equals(input) || "months".equals(input) || "mm".equals(input) || "m".equals(input)) {
			switch (date.getBaseType()) {
				case 268 :
					throw new FunctionException(3953172, new Object[]{"DATENAME", input});
				default :
					// getMonth is 1-based, so March (3) reads index 2 of the array.
					result.setString(DateTimeFormat.PADDED_MONTH_CAMEL_ARRAY[date.getMonth() - 1]);
					break;
			}
		} else if ("week".equals(input) || "wk".equals(input) || "ww".equals(input)) {
			switch (date.getBaseType()) {
				case 261 :
				case 262 : {
					Calendar c = date.getCalendar();
					// With a minimum of one day, week 1 is the week that contains January 1, so
					// late December days in that same week report week 1.
					c.setMinimalDaysInFirstWeek(1);

					int weekOfYear = c.get(Calendar.WEEK_OF_YEAR);
					boolean adjusted = false;

					// For a December date that Calendar puts in week 1, the loop steps back one
					// day at a time until a day outside week 1, then adds one to that day's week;
					// if that day is in week 52, the result is 53. The month test reads the
					// original value, not the calendar, so only the week check ends the loop.
					while (true) {
						if (weekOfYear != 1) {
							break;
						}
						if (date.getMonth() == 12) {
							c.set(Calendar.DATE, c.get(Calendar.DATE) - 1);
							adjusted = true;
						} else {
							break;
						}
						weekOfYear = c.get(Calendar.WEEK_OF_YEAR);
					}
					if (adjusted) {
						weekOfYear++;
					}
					result.setString(Integer.toString(weekOfYear));
					break;
				}
				case 268 :
					throw new FunctionException(3953172, new Object[]{"DATENAME", input});

				default :
					break;
			}
		} else if ("iso_week".equals(input) || "isoww".equals(input) || "isowk".equals(input)) {
			switch (date.getBaseType()) {
				case 261 :
				case 262 : {
					DateTime jd;

					if (date.getBaseType() == 261) {
						jd = date.getLocalDate().toDateTimeAtStartOfDay();
					} else {
						jd = date.getLocalTimestamp().toDateTime();
					}

					// Joda's week of weekyear is the ISO week, which starts on Monday, so 31
					// December can report week 1 and 1 January week 52 or 53.
					int weekOfYear = jd.getWeekOfWeekyear();
					result.setString(Integer.toString(weekOfYear));
					break;
				}
				case 268 :
					throw new FunctionException(3953172, new Object[]{"DATENAME", input});

				default :
					break;
			}
		} else if ("day".equals(input) || "days".equals(input) || "dd".equals(input) || "d".equals(input)) {
			switch (date.getBaseType()) {
				case 268 :
					throw new FunctionException(3953172, new Object[]{"DATENAME", input});

				default :
					result.setString(Integer.toString(date.getDayOfMonth()));
					break;
			}
		} else if ("weekday".equals(input) || "w".equals(input) || "dw".equals(input)) {
			switch (date.getBaseType()) {
				case 261 : {
					// Joda numbers Monday 1 through Sunday 7, so Monday reads index 0 and Sunday
					// index 6.
					DateTime jd = date.getLocalDate().toDateTimeAtStartOfDay();
					int dayOfWeek = jd.getDayOfWeek() - 1; // joda returns from [1- 7] for dayofWeek, so we normalize for DAY_CAMEL_ARRAY
					result.setString(DateTimeFormat.DAY_CAMEL_ARRAY[dayOfWeek]);
					break;
				}
				case 262 : {
					DateTime jd = date.getLocalTimestamp().toDateTime();
					int dayOfWeek = jd.getDayOfWeek() - 1; // joda returns from [1- 7] for dayofWeek, so we normalize for DAY_CAMEL_ARRAY
					result.setString(DateTimeFormat.DAY_CAMEL_ARRAY[dayOfWeek]);
					break;
				}
				case 268 :
					throw new FunctionException(3953172, new Object[]{"DATENAME", input});

				default :
					break;
			}
		} else if ("doy".equals(input) || "dayofyear".equals(input) || "dy".equals(input) || "y".equals(input)) {
			switch (date.getBaseType()) {
				case 261 : {
					DateTime jd = date.getLocalDate().toDateTimeAtStartOfDay();
					// Day of year counts from 1, so 1 February gives 32.
					result.setString(Integer.toString(jd.getDayOfYear()));
					break;
				}
				case 262 : {
					DateTime jd = date.getLocalTimestamp().toDateTime();
					result.setString(Integer.toString(jd.getDayOfYear()));
					break;
				}
				case 268 :
					throw new FunctionException(3953172, new Object[]{"DATENAME", input});

				default :
					break;
			}
		} else if ("hour".equals(input) || "hours".equals(input) || "hh".equals(input)) {
			// hour, minute and second reject only type 261; every other base type, 268 included,
			// is read directly.
			switch (date.getBaseType()) {
				case 261 :
					throw new FunctionException(3953172, new Object[]{"DATENAME", input});

				default :
					result.setString(Integer.toString(date.getHour()));
					break;
			}
		} else if ("minute".equals(input) || "minutes".equals(input) || "mi".equals(input) || "n".equals(input)) {
			switch (date.getBaseType()) {
				case 261 :
					throw new FunctionException(3953172, new Object[]{"DATENAME", input});

				default :
					result.setString(Integer.toString(date.getMinutes()));

					break;
			}
		} else if ("second".equals(input) || "seconds".equals(input) || "s".equals(input) || "ss".equals(input)) {
			switch (date.getBaseType()) {
				case 261 :
					throw new FunctionException(3953172, new Object[]{"DATENAME", input});

				default :
					result.setString(Integer.toString(date.getSeconds()));
					break;
			}
		} else if ("millisecond".equals(input) || "milliseconds".equals(input) || "ms".equals(input)) {
			// Sub-second parts reject 261 and read 262 and 268; any other type leaves the result
			// null.
			switch (date.getBaseType()) {
				case 261 :
					throw new FunctionException(3953172, new Object[]{"DATENAME", input});

				case 262 :
				case 268 :
					result.setString(Integer.toString(date.getMilliseconds()));
					break;

				default :
					break;
			}
		} else if ("microsecond".equals(input) || "microseconds".equals(input) || "mcs".equals(input)) {
			switch (date.getBaseType()) {
				case 261 :
					throw new FunctionException(3953172, new Object[]{"DATENAME", input});

				case 262 :
				case 268 :
					// Integer division drops the last three digits: 123456789 nanoseconds gives
					// 123456 microseconds.
					result.setString(Integer.toString(date.getNanoSeconds() / 1000));

					break;

				default :
					break;
			}
		} else if ("nanosecond".equals(input) || "nanoseconds".equals(input) || "ns".equals(input)) {
			switch (date.getBaseType()) {
				case 261 :
					throw new FunctionException(3953172, new Object[]{"DATENAME", input});

				case 262 :
				case 268 :
					result.setString(Integer.toString(date.getNanoSeconds()));

					break;

				default :
					break;
			}
		} else {
			// An unrecognised part name is an error, not a null result.
			throw new FunctionException(3953172, new Object[]{"DATENAME", input});
		}

		result.validate(false);
	}

	/**
	 * Maps months 1-3, 4-6, 7-9 and 10-12 to quarters 1 to 4; month 5 gives 2 and month 10 gives
	 * 4. Type 268 and any other base type return 1.
	 */
	private int getQuarter(final Value date) {
		switch (date.getBaseType()) {
			case 261 :
			case 262 :
				int month = date.getMonth();
				if (month < 4) {
					return 1;
				} else if (4 <= month && month < 7) {
					return 2;
				} else if (7 <= month && month < 10) {
					return 3;
				} else if (10 <= month) {
					return 4;
				}
				break;

			case 268 :
				return 1;

			default :
				break;
		}

		return 1;
	}
}
