package com.telrator.cdms.function.date;

import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.Calendar;

import org.joda.time.DateTime;

/**
 * DATEPART variant that handles week, ISO week, weekday and sub-second parts itself and returns
 * them as numbers through setLong. Every other part name, including unknown ones, goes to
 * DatePartFunction.
 */
public class DatePartAliasFunction extends DatePartFunction {
	
	public DatePartAliasFunction(final int identifier) {
		super(identifier);
	}

	@Override
	protected String getFunctionName() { return "DATEPART"; }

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
		result.setNull();
		Value part = paramValues[paramCols[0]];
		Value date = paramValues[paramCols[1]];
		if (part.isNull() || date.isNull()) { return; }
		// Only string part names are evaluated.
		switch (part.getBaseType()) {
			case 267 :
				break;

			default :
				// A non-string part leaves a null result and returns without calling validate.
				return;
		}

		String input = part.toString().toLowerCase();
		// Only the exact name "week" is handled here; "wk" and "ww" fall through to the
		// superclass.
		if ("week".equals(input)) {
			switch (date.getBaseType()) {
				case 261 :
				case 262 : {
					Calendar c = date.getCalendar();
					c.setMinimalDaysInFirstWeek(1);

					int weekOfYear = c.get(Calendar.WEEK_OF_YEAR);
					boolean adjusted = false;

					// This is the same December adjustment as in DATENAME. A late-December day
					// placed in week 1 is walked back to the prior week and counted one higher, so
					// 52 becomes 53.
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
					result.setLong(weekOfYear);
					break;
				}
				case 268 :
					throw new FunctionException(3953172, new Object[]{"DATE_PART", input});

				default :
					break;
			}
		} else if ("iso_week".equals(input) || "isoww".equals(input) || "isowk".equals(input)) {
			switch (date.getBaseType()) {
				case 261 : {
					DateTime jd;

					jd = date.getLocalDate().toDateTimeAtStartOfDay();
					int weekOfYear = jd.getWeekOfWeekyear();
					result.setLong(weekOfYear);
					break;
				}
				case 262 : {
					DateTime jd;

					jd = date.getLocalTimestamp().toDateTime();
					int weekOfYear = jd.getWeekOfWeekyear();
					result.setLong(weekOfYear);
					break;
				}
				case 268 :
					throw new FunctionException(3953172, new Object[]{"DATENAME", input});

				default :
					break;
			}
		} else if ("weekday".equals(input) || "w".equals(input) || "dw".equals(input)) {
			switch (date.getBaseType()) {
				case 261 : {
					DateTime dt = date.getLocalDate().toDateTimeAtStartOfDay();
					// Joda's 1 (Monday) to 7 (Sunday) shift to 2 through 8, and 8 wraps to 1.
					// Sunday is therefore 1 and Saturday 7.
					int dayOfWeek = dt.getDayOfWeek() + 1;
					if (dayOfWeek == 8) {
						dayOfWeek = 1;
					}
					result.setLong(dayOfWeek);
					break;
				}
				case 262 : {
					DateTime dt = date.getLocalTimestamp().toDateTime();
					int dayOfWeek = dt.getDayOfWeek() + 1;
					if (dayOfWeek == 8) {
						dayOfWeek = 1;
					}
					result.setLong(dayOfWeek);
					break;
				}
				case 268 :
					throw new FunctionException(3953172, new Object[]{"DATENAME", input});

				default :
					break;
			}
		} else if ("millisecond".equals(input) || "milliseconds".equals(input) || "ms".equals(input)) {
			switch (date.getBaseType()) {
				// For base type 261 the millisecond and microsecond parts give 0, while the
				// nanosecond part raises an error.
				case 261 :
					result.setLong(0);
					break;

				case 262 :
				case 268 :
					result.setLong(date.getMilliseconds());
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
					result.setLong(date.getNanoSeconds() != 0 ? date.getNanoSeconds() : date.getMilliseconds() * 1000000L);
					break;

				default :
					break;
			}
		} else if ("microsecond".equals(input) || "microseconds".equals(input) || "mcs".equals(input) || "mcs".equals(input)) {
			switch (date.getBaseType()) {
				case 261 :
					result.setLong(0);
					break;

				case 262 :
				case 268 :
					// Truncated to whole microseconds: 123456789 ns gives 123456.
					result.setLong(date.getNanoSeconds() != 0 ? date.getNanoSeconds() / 1000 : date.getMilliseconds() * 1000L);
					break;

				default :
					break;
			}
		} else {
			// Every part name not matched above is delegated with the same arguments.
			super.compute(paramValues, paramCols, result, qec);
		}

	}

}
