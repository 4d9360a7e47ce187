/*
 * Builds a timestamp from a first argument of base type 261, 262 or 267, optionally combined with
 * a time of day from a second argument of base type 268. The date part is worked out first. With
 * one argument it becomes midnight of that date. With two arguments it is joined with the second
 * argument's hour, minute, second and millisecond. A null in any argument gives a null result.
 */
package com.telrator.cdms.function.convert;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class TimestampFunction extends AbstractFunction implements FunctionConstants
{

	public TimestampFunction(int identifier)
	{
		super(identifier);
	}

	/* TIMESTAMP DateValue(DATE DateValue) // Creates timestamp from DATE
	 * TIMESTAMP DateValue(TIMESTAMP DateValue) //
	 * TIMESTAMP DateValue(DATE DateValue, TIME TimeValue) //
	 * TIMESTAMP DateValue(TIMESTAMP DateValue, TIME TimeValue) //
	 * TIMESTAMP DateValue(VARCHAR DateValue) //
	 * TIMESTAMP DateValue(VARCHAR DateValue, TIME TimeValue) //
	 */
	@Override
	public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
			throws FunctionException
	{
		Value param0;
		Value param1;
		LocalDate date = null;
		LocalTime time = null;
		// The result is cleared first, so every early return below leaves a null result.
		outValue.setNull();

		param0 = values[paramCols[0]];
		if (param0.isNull())
		{
			return;
		}

		// A null second argument nulls the whole result before any conversion is attempted.
		if ( (paramCols.length == 2) && values[paramCols[1]].isNull())
		{
			return;
		}

		switch (param0.getDataType().getBaseType())
		{
			case 261:
				date = param0.getLocalDate();
				break;
			case 262:
				// With one argument a 262 value is copied unchanged; with two, only its year,
				// month and day are kept, so the second argument supplies the time.
				if (paramCols.length == 1)
				{
					outValue.copyFrom(param0);
					return;
				}
				// Take only date part of the timestamp
				date = new LocalDate(param0.getYear(), param0.getMonth(), param0.getDayOfMonth());
				break;
			case 267:
				String s = param0.toString();

				// A colon in the text marks it as carrying a time. With one argument the text is
				// stored as is; with two it is parsed as a datetime and only its date is kept.
				if (s.indexOf(':') > -1)
				{
					if (paramCols.length == 1)
					{
						//Set the timestamp as is.
						outValue.setString(param0.toString());
						return;
					}

					Value temp = DataTypeFactory.DATA_TYPE_DATETIME.createDefaultValue();
					temp.setString(param0.toString());

					date = new LocalDate(temp.getYear(), temp.getMonth(), temp.getDayOfMonth());
					break;
				}
				// Text without a colon is read as a plain date through a default value of
				// DATA_TYPE_DATE.
				Value temp = DataTypeFactory.DATA_TYPE_DATE.createDefaultValue();
				temp.setString(param0.toString());
				date = temp.getLocalDate();
				break;
		}

		if (paramCols.length == 1)
		{
			LocalDateTime ts;
			// Hour and minute are 0, so a single argument yields midnight of the extracted date.
			ts = new LocalDateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 0, 0);
			outValue.setLocalTimestamp(ts);
			return;
		}

		param1 = values[paramCols[1]];

		// Only base type 268 sets time, and its milliseconds are carried into the result along
		// with hour, minute and second.
		switch (param1.getDataType().getBaseType())
		{
			case 268:
				time = param1.getLocalTime();

				break;
		}

		LocalDateTime ts;
		ts = new LocalDateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 
				time.getHourOfDay(), time.getMinuteOfHour(), time.getSecondOfMinute(), time.getMillisOfSecond());
		outValue.setLocalTimestamp(ts);
	}
}
