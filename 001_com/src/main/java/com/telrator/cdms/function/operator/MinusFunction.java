/*
 * Subtracts the second operand from the first for whichever pair of operand types the branches
 * recognise, and writes the result into the supplied output value. The operands can be numbers,
 * dates, times, timestamps, day-time intervals or year-month intervals. Branches are tested in
 * order on the two base types, and the first match wins. A null operand, or a pair that no branch
 * matches, leaves the output null. Where a result is an interval and the output's interval mode is
 * not one the branch accepts, the fields are written into a fresh IntervalValue and then copied
 * into the output. subtractSafe provides the overflow-checked long subtraction.
 */
package com.telrator.cdms.function.operator;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.DateLiteral;
import com.telrator.cdms.services.parser.IntervalLiteral;
import com.telrator.cdms.services.parser.TimeLiteral;
import com.telrator.cdms.services.parser.TimestampLiteral;
import com.telrator.common.logging.Logger;
import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.Value;
import com.telrator.data.internal.IntervalValue;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;
import java.util.TimeZone;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

@SuppressWarnings("deprecation")
public class MinusFunction extends AbstractFunction implements FunctionConstants
{
    /**
     * Nanoseconds per second, used to carry the nanosecond part into whole seconds when two
     * intervals are subtracted.
     */
    private static final int BILLION = 1000000000;

    private static Logger  logger = Logger.getLogger(MinusFunction.class.getName());
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Constructor Function Identifier
     * @param identifier
     */
    public MinusFunction (int identifier)
    {
        super(identifier);
    }

    /**
     * Reads both operands through paramCols, so the same values array can hold many columns. Each
     * branch reads only the accessors that suit its type pair: getLong, getBigDecimal, getDouble,
     * the local date and time getters, or the interval field getters.
     */
    @Override
    public void compute (Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException
    {
        // ************************** Resolve the parameter cols
        final Value val1 = values[paramCols[0]];
        final Value val2 = values[paramCols[1]];
        Value out = outValue;

        // Null handling comes before any type test, so null minus anything is null whatever the
        // types.
        if(val1.isNull() || val2.isNull()){
        	out.setNull();
        	return;
        }

        //Left long
        if((val1.getBaseType() == 265 && (val2.getBaseType() == 265 || val2.getBaseType() == 267)) ||
           (val2.getBaseType() == 265 && val1.getBaseType() == 267))
        {
            try
            {
                long leftSide = (val1.getLong());
                long rightSide = (val2.getLong());
                // Goes through subtractSafe so that long overflow raises a FunctionException
                // instead of wrapping silently; a NumberFormatException from the getters is
                // rethrown with code 3953121.
                long sum = subtractSafe(leftSide, rightSide);
                out.setLong(sum);
            }
            catch(NumberFormatException ex)
            {
                throw new FunctionException(3953121, new Object[] { ex.getMessage() });
            }
        }
        else if(val1.getBaseType() == 263 &&
                 (val2.getBaseType() == 263 || val2.getBaseType() == 265 ||
                  val2.getBaseType() == 267) ||
                (val2.getBaseType() == 263 &&
                  (val1.getBaseType() == 265 || val1.getBaseType() == 267)))
        {
            try
            {
                BigDecimal d1 = val1.getBigDecimal ();
                BigDecimal d2 = val2.getBigDecimal ();
                // BigDecimal subtraction is exact, so a 263 operand paired with a 263, 265 or 267
                // operand loses no digits.
                out.setBigDecimal (d1.subtract(d2));
            }
            catch(NumberFormatException ex)
            {
                throw new FunctionException (3953121, new Object[] { ex.getMessage() });
            }
        }
        else if((val1.getBaseType() == 264 && (val2.getBaseType() == 264 ||
                 val2.getBaseType() == 265 || val2.getBaseType() == 263 ||
                 val2.getBaseType() == 267)) ||
               (val2.getBaseType() == 264 &&
                (val1.getBaseType() == 265 || val1.getBaseType() == 263 ||
                 val1.getBaseType() == 267)))
        {
            try
            {
                double d1 = val1.getDouble ();
                double d2 = val2.getDouble ();
                // Plain double subtraction with no overflow check; any pair involving 264 with a
                // numeric type lands here.
                out.setDouble (d1 - d2);
            }
            catch ( NumberFormatException ex)
            {
                // fail
                throw new FunctionException (3953121, new Object[] { ex.getMessage() });
            }
        }

        // ************************ DATE,TIMESTAMP,TIME, BigInt, INTERVAL. All subtractions. We will use the  start val1 and inculde the val2
        else if ((val1.getBaseType() == 261) && (val2.getBaseType() == 265 ||
        		val2.getBaseType() == 264 || val2.getBaseType() == 267))
        {
            // ************** Date start
        	int day;
        	try{
        		// The day count comes from getInteger for every accepted right-hand type, so a
        		// date on the 10th minus 3 gives the 7th.
        		day = val2.getInteger();
	        }catch(NumberFormatException ex){
	        	throw new FunctionException (3953121, new Object[] { ex.getMessage() });
	        }
            final LocalDate dt = val1.getLocalDate ();

            LocalDate date = dt.minusDays(day);

            out.setLocalDate(date);
        }
        else if((val1.getBaseType() == 261) && (val2.getBaseType() == 272))
        {
            // An interval subtracted from a date may hold only whole days; any hour, minute,
            // second or nanosecond part is rejected.
            if(val2.getHour() != 0 || val2.getMinutes() != 0 || val2.getSeconds() != 0 || val2.getNanoSeconds() != 0){
                throw new DataRuntimeException(1900065, new IntervalLiteral(val2), val1);
            }

            final LocalDate dt = val1.getLocalDate ();
            // The sign multiplier turns a negative interval into an addition: a negative 2-day
            // interval gives minusDays(-2), which is two days later.
            final LocalDate s = dt.minusDays(val2.getDayOfMonth() * (val2.isNegative() ? -1 : 1));
            out.setLocalDate(s);

        }
        else if((val1.getBaseType() == 268) && (val2.getBaseType() == 272))
        {
            // Converts the time to nanoseconds since midnight, with milliseconds scaled by a
            // million and whole seconds by a billion.
            long val1Temp = (val1.getMilliseconds() * 1000000)
                    + (1000000000L * (val1.getHour() * 3600 + val1.getMinutes() * 60 + val1.getSeconds()));

            // Converts the interval to signed nanoseconds, with days counted as 86400 seconds so
            // the two values share one scale.
            long val2Temp = (val2.getNanoSeconds())
                    + (1000000000L * (val2.getDayOfMonth() * 86400L + val2.getHour() * 3600 + val2.getMinutes() * 60 + val2.getSeconds()));

            if(val2.isNegative()){
                val2Temp = -val2Temp;
            }

            val1Temp = val1Temp - val2Temp;

            // A result before midnight throws rather than wrapping to the previous day.
            if(val1Temp < 0){
                throw new DataRuntimeException(1900088, new TimeLiteral(val1), '-', new IntervalLiteral(val2));
            }
            // Drops to microseconds, then splits the value; for example 1h 2m 3.5s is
            // 3,723,500,000 µs, which gives hour 1, minute 2, second 3 and millisecond 500.
            val1Temp = val1Temp / 1000;
            out.setHour((int)(val1Temp / 3600000000L));
            out.setMinutes((int)((val1Temp % 3600000000L) / 60000000L));
            out.setSeconds((int)((val1Temp % 60000000L)/1000000L));
            out.setMilliseconds((int)((val1Temp % 1000000L)/1000));
        }
        else if((val1.getBaseType() == 268) && (val2.getBaseType() == 268))
        {
            // Time minus time gives an interval. When out's interval mode is one of the two
            // accepted modes, the fields go straight into out; otherwise they go into a temporary
            // value of mode 17891338, which is copied into out at the end.
            out.setNull();

            Value temp = out;
            int intervalMode = ((PrimitiveDataType)temp.getDataType()).getIntervalMode();

            if((intervalMode != 17891338) && (intervalMode != 17895431))
            {
                final PrimitiveDataType pdt = (PrimitiveDataType) DataTypeFactory.createDataType(DataTypeFactory.DATA_TYPE_INTERVAL_DAY.getName(), DataTypeFactory.DATA_TYPE_INTERVAL_DAY);
                pdt.setIntervalMode(17891338);
                temp = new IntervalValue(pdt);
            }

            // ************* get local time values.
            final LocalTime dt1 = val1.getLocalTime ();
            final LocalTime dt2 = val2.getLocalTime ();

            // Period(dt2, dt1) measures dt1 minus dt2 in time fields only. If any field is
            // negative the interval is marked negative and magnitudes are stored; 10:00 minus
            // 12:30 gives -2h -30m, which is stored as negative 2 hours 30 minutes.
            final Period pl = new Period(dt2, dt1, PeriodType.time());
            final int periodValues[] = pl.getValues();
            for(final int v: periodValues)
            {
                if(v < 0)
                {
                	temp.negate(true);
                	break;
                }
            }

            temp.setHour(Math.abs(pl.getHours()));
            temp.setMinutes(Math.abs(pl.getMinutes()));
            temp.setSeconds(Math.abs(pl.getSeconds()));
            // The millisecond field of the period is turned into nanoseconds.
            temp.setNanoSeconds((int)((Math.abs(pl.getMillis())%1000L) * 1000000L));

            if((intervalMode != 17891338) && (intervalMode != 17895431))
            {
                out.copyFrom(temp);
            }
        }
        else if((val1.getBaseType() == 262) && (val2.getBaseType() == 262))
        {
            out.setNull();
            // ************* get local time values.
            final LocalDateTime dt1 = val1.getLocalTimestamp ();
            final LocalDateTime dt2 = val2.getLocalTimestamp ();

            // The dayTime period type has no month or year fields, so spans of any length pile up
            // in the days field.
            final Period pInterval = new Period(dt2, dt1, PeriodType.dayTime());

            final int periodValues[] = pInterval.getValues();
            for(final int v: periodValues)
            {
                if(v < 0)
                {
                	out.negate(true);
                	break;
                }
            }

        	Value temp = out;
        	int intervalMode = ((PrimitiveDataType)temp.getDataType()).getIntervalMode();

            // Only mode 17895431 is written directly; any other mode goes through a temporary
            // interval that is copied back below.
            if(intervalMode != 17895431)
            {
                final PrimitiveDataType pdt = (PrimitiveDataType) DataTypeFactory.createDataType(DataTypeFactory.DATA_TYPE_INTERVAL_DAY.getName(), DataTypeFactory.DATA_TYPE_INTERVAL_DAY);
                pdt.setIntervalMode(17895431);
                temp = new IntervalValue(pdt);
            }

            temp.setDayOfMonth(Math.abs(pInterval.getDays()));
            temp.setHour(Math.abs(pInterval.getHours()));
            temp.setMinutes(Math.abs((pInterval.getMinutes())));
            temp.setSeconds(Math.abs((pInterval.getSeconds())));
            temp.setNanoSeconds(Math.abs(((pInterval.getMillis())%1000 * 1000000)));

            if(intervalMode != 17895431)
            {
                out.copyFrom(temp);
            }
        }
        else if((val1.getBaseType() == 261) && (val2.getBaseType() == 261))
        {
            out.setNull();

            // ************* get local date values.
            final LocalDate dt1 = val1.getLocalDate();
            final LocalDate dt2 = val2.getLocalDate();

            Value temp = out;

            // daysBetween(dt2, dt1) gives dt1 minus dt2 in whole days: the 15th minus the 10th is
            // 5, and the reverse is -5, which becomes a negative 5-day interval.
            int locInterval = Days.daysBetween(dt2, dt1).getDays();

            int intervalMode = ((PrimitiveDataType)temp.getDataType()).getIntervalMode();
            // Four interval modes take the day count directly; any other mode uses a temporary of
            // mode 4100.
            if(intervalMode != 4100 &&
               intervalMode != 16781317 &&
               intervalMode != 17829894 &&
               intervalMode != 17895431)
            {
                final PrimitiveDataType pdt = (PrimitiveDataType) DataTypeFactory.createDataType(DataTypeFactory.DATA_TYPE_INTERVAL_DAY.getName(), DataTypeFactory.DATA_TYPE_INTERVAL_DAY);
                pdt.setIntervalMode(4100);

                temp = new IntervalValue(pdt);
            }

            if(locInterval < 0){
            	temp.negate(true);
            }

            locInterval = Math.abs(locInterval);
            temp.setDayOfMonth(locInterval);

            if(intervalMode != 4100 && intervalMode != 16781317 && intervalMode != 17829894 && intervalMode != 17895431){
            	out.copyFrom(temp);
            }
        }
        // ***************** Date Start or with Timestamp or Date
        else if(((val1.getBaseType() == 261 || val1.getBaseType() == 262) &&
                (val2.getBaseType() == 262 || val2.getBaseType() == 261)) &&
                // also must be different base types
                val1.getBaseType() != val2.getBaseType())
        {
            // A date and a timestamp in either order. The date is always treated as midnight and
            // placed first, and the timestamp second.
            out.setNull();
			boolean doNegate = false;

            // * Convert the Start Date to a Timestamp at time 00:00:00
			Value newVal1;
			Value newVal2;
			// If the timestamp was the left operand, the swap reverses the period, so doNegate
			// flips the sign test. A timestamp on day 2 at 06:00 minus a date on day 1 gives a
			// period of -1 day -6h, and this is stored as a positive 1 day 6 hours.
			if(val1.getBaseType() == 262)
			{
				newVal1 = values[paramCols[1]];
				newVal2 = values[paramCols[0]];
				doNegate = true;
			}
			else
			{
				newVal1 = values[paramCols[0]];
				newVal2 = values[paramCols[1]];
			}
			final LocalDateTime dt1 = newVal1.getLocalDate().toLocalDateTime(LocalTime.MIDNIGHT);
            final LocalDateTime dt2 = newVal2.getLocalTimestamp();

            final Period pInterval = new Period(dt2, dt1, PeriodType.dayTime());

            final int periodValues[] = pInterval.getValues();
            for(final int v: periodValues)
            {
            	// "if doNegate { 'val > 0' } else { 'val < 0' }"
            	// means "if(doNegate && val > 0 || !doNegate && val < 0)"
            	if(doNegate ? v > 0 : v < 0)
                {
                	out.negate(true);
                	break;
                }
            }

        	Value temp = out;
        	int intervalMode = ((PrimitiveDataType)temp.getDataType()).getIntervalMode();

            if(intervalMode != 17895431)
            {
                final PrimitiveDataType pdt = (PrimitiveDataType) DataTypeFactory.createDataType(DataTypeFactory.DATA_TYPE_INTERVAL_DAY.getName(), DataTypeFactory.DATA_TYPE_INTERVAL_DAY);
                pdt.setIntervalMode(17895431);
                temp = new IntervalValue(pdt);
            }

            temp.setDayOfMonth(Math.abs(pInterval.getDays()));
            temp.setHour(Math.abs(pInterval.getHours()));
            temp.setMinutes(Math.abs((pInterval.getMinutes())));
            temp.setSeconds(Math.abs((pInterval.getSeconds())));
            temp.setNanoSeconds(Math.abs(((pInterval.getMillis())%1000 * 1000000)));

            if(intervalMode != 17895431)
            {
                out.copyFrom(temp);
            }
        }
        else if(val1.getBaseType() == 262 && val2.getBaseType() == 272)
        {
            final LocalDateTime dt = val1.getLocalTimestamp ();
            LocalDateTime s = null;

            // Builds a period from the interval's fields, with nanoseconds cut down to
            // milliseconds; a negative interval is added instead of subtracted.
            final Period p = new Period(0, 0, 0, val2.getDayOfMonth(), val2.getHour(), val2.getMinutes(), val2.getSeconds(),
                val2.getNanoSeconds() / 1000000);

            if(val2.isNegative()) {
            	s = dt.plus(p);
            }else{
            	s = dt.minus(p);
            }

            out.setLocalTimestamp(s);
        }
        else if(val1.getBaseType() == 267 &&
                (val2.getBaseType() == 267))
        {
            try
            {
                // Two 267 operands are not caught by the first branch, which needs a 265 on one
                // side, so they are subtracted here as BigDecimal.
                BigDecimal d1 = val1.getBigDecimal ();
                BigDecimal d2 = val2.getBigDecimal ();

                out.setBigDecimal (d1.subtract(d2));
            }
            catch(NumberFormatException ex)
            {
                throw new FunctionException (3953121, new Object[] { ex.getMessage() });
            }
        }

        // * day-time interval minus day-time interval
        else if((val1.getBaseType() == 272 && val2.getBaseType() == 272))
        {
            // Each interval becomes signed whole seconds plus a signed nanosecond part;
            // subtracting a negative val2 adds its magnitude.
            long rlVal1 = val1.getDayOfMonth() * 86400L
                        + val1.getHour() * 3600L
                        + val1.getMinutes() * 60L
                        + val1.getSeconds();

            int rNano = 0;
            if(val1.isNegative()){
            	rlVal1 = -rlVal1;
            	rNano = -val1.getNanoSeconds();
            }else{
                rNano = val1.getNanoSeconds();
            }

            if(val2.isNegative())
            {
                rlVal1 = rlVal1 + val2.getDayOfMonth() * 86400L
                                + val2.getHour() * 3600L
                                + val2.getMinutes() * 60L
                                + val2.getSeconds();

                rNano = rNano + val2.getNanoSeconds();
            }
            else
            {
                rlVal1 = rlVal1 - (val2.getDayOfMonth() * 86400L
                                + val2.getHour() * 3600
                                + val2.getMinutes() * 60L
                                + val2.getSeconds());

                rNano = rNano - val2.getNanoSeconds();
            }

            // ********** Check for Overflow
            if(rNano >= BILLION)
            {
            	rlVal1 += 1;
            	rNano -= BILLION;
            }else if(rNano <= -BILLION)
            {
            	rlVal1 -= 1;
            	rNano += BILLION;
            }
            if(rlVal1 > 0 && rNano < 0)
            {
            	rlVal1 -= 1;
            	rNano += BILLION;
            }else if(rlVal1 < 0 && rNano > 0)
            {
            	rlVal1 += 1;
            	rNano -= BILLION;
            }

            // out is cleared only now: it may be val1 or val2 itself (SET d = d - x in a script),
            // and its sign is reset, as it may hold an earlier result.
            out.setNull();
            out.negate(false);
        	Value temp = out;

        	int intervalMode = ((PrimitiveDataType)temp.getDataType()).getIntervalMode();
            if(intervalMode != 17895431)
            {
                final PrimitiveDataType pdt = (PrimitiveDataType) DataTypeFactory.createDataType(DataTypeFactory.DATA_TYPE_INTERVAL_DAY.getName(), DataTypeFactory.DATA_TYPE_INTERVAL_DAY);
                pdt.setIntervalMode(17895431);
                temp = new IntervalValue(pdt);
            }

            // After alignment both parts are zero or share a sign, so either one being negative
            // marks the whole interval negative.
            if(rlVal1 < 0 || rNano < 0)
            {
                rlVal1 = Math.abs(rlVal1);
                rNano = Math.abs(rNano);
                temp.negate(true);
            }

	        // Splits the seconds into fields: 90061 seconds is 1 day, 1 hour, 1 minute and 1
	        // second.
	        temp.setDayOfMonth((int)(rlVal1/86400L));
	        temp.setHour((int)((rlVal1%86400L)/3600L));
	        temp.setMinutes((int)(((rlVal1%86400L)%3600L)/60L));
	        temp.setSeconds((int)(((rlVal1%86400L)%3600L)%60L));
	        temp.setNanoSeconds(rNano);

            if(intervalMode != 17895431)
            {
                out.copyFrom(temp);
            }
        }

        // * year-month interval minus year-month interval
        else if(val1.getBaseType() == 271 &&
                val2.getBaseType() == 271)
        {
            // Year-month intervals are compared as signed month totals: 1y 2m minus 2y is 14 - 24
            // = -10, which becomes a negative 10 months.
            int totalMonths = val1.getYear() * 12 + val1.getMonth();

            if(val1.isNegative()){
            	totalMonths = -totalMonths;
            }

            if(val2.isNegative()){
            	totalMonths = totalMonths + val2.getYear() * 12 + val2.getMonth();
            }
            else{
                totalMonths = totalMonths - (val2.getYear() * 12 + val2.getMonth());
            }

            // As above, out is cleared and its sign reset only once both operands are read.
            out.setNull();
            out.negate(false);
            if(totalMonths < 0)
            {
            	totalMonths = Math.abs(totalMonths);
                out.negate(true);
            }

            int intervalMode = ((PrimitiveDataType)out.getDataType()).getIntervalMode();
            // Mode 268435459 keeps the whole count in months, so 14 stays 14 months; modes 257 and
            // 268435714 split it into 1 year 2 months.
            switch(intervalMode)
            {
            case 257:
            	out.setYear(totalMonths / 12);
                out.setMonth(totalMonths % 12);
                break;

            case 268435459:
            	out.setMonth(totalMonths);
            	break;

            case 268435714:
            	out.setYear(totalMonths / 12);
                out.setMonth(totalMonths % 12);
            	break;
            }
        }
        // *** TODO: (implicit only? maybe) If the day of month becomes past the max for the month/year, set it to the max
        else if((val1.getBaseType() == 262 &&
                    val2.getBaseType() == 271) ||
                // implicit only?
                (val1.getBaseType() == 261 &&
                    val2.getBaseType() == 271))
        {
            if(!out.isNull()){
                out.setDayOfMonth(1);
            }

            // Only years and months go into the period; the day of month is restored from val1
            // after the shift.
            final Period p = new Period(val2.getYear(), val2.getMonth(), 0, 0, 0, 0, 0, 0);
            LocalDateTime s;
            LocalDate t1;
            if(val1.getBaseType() == 262)
            {
            	final LocalDateTime dt = val1.getLocalTimestamp ();
            	s = val2.isNegative() ?
                    dt.plus(p) :
                    dt.minus(p);

            	// A shift that lands before year 1 throws a DataRuntimeException that quotes the
            	// original operand.
            	if(s.getYear() < 1)
            	{
                      final int code = val1.getBaseType() == 261
                                     ? 1900090
                                     : 1900089;
            		  final Object val1Literal = val1.getBaseType() == 261
                                        ? new DateLiteral(val1)
                                        : new TimestampLiteral(val1);
                      throw new DataRuntimeException (code, val1Literal, '-', new IntervalLiteral(val2));
            	}

            	try
                {
            		// Joda's minus clamps the day to the end of a shorter month, for example the
            		// 31st moved into a 30-day month becomes the 30th. Putting back the original
            		// day then fails, and that failure is reported with the attempted date text.
            		s = s.withDayOfMonth(val1.getDayOfMonth());
                }
                catch ( IllegalArgumentException iae )
                {
                    String theDate = s.getYear() + "-" + s.getMonthOfYear() + "-" + val1.getDayOfMonth();
                    IntervalLiteral i1 = new IntervalLiteral(val2);
                    final int code = val1.getBaseType() == 262
                                     ? 3954006
                                     : 3954000;
                    throw new FunctionException (code, new Object[] { theDate, val1, i1 });
                }

            	out.setLocalTimestamp(s);
            }
            else
            {
            	// The date path mirrors the timestamp path, using LocalDate.
            	final LocalDate dt = val1.getLocalDate ();

            	t1 = val2.isNegative() ?
                        dt.plus(p) :
                        dt.minus(p);

            	if(t1.getYear() < 1)
            	{
                      final int code = val1.getBaseType() == 261
                                     ? 1900090
                                     : 1900089;
                      final Object val1Literal = val1.getBaseType() == 261
                                        ? new DateLiteral(val1)
                                        : new TimestampLiteral(val1);
                      throw new DataRuntimeException (code, val1Literal, '-', new IntervalLiteral(val2));
            	}

            	try
                {
            		t1 = t1.withDayOfMonth(val1.getDayOfMonth());
                }
                catch ( IllegalArgumentException iae )
                {
                    String theDate = t1.getYear() + "-" + t1.getMonthOfYear() + "-" + val1.getDayOfMonth();
                    IntervalLiteral i1 = new IntervalLiteral(val2);
                    final int code = val1.getBaseType() == 262
                                     ? 3954006
                                     : 3954000;
                    throw new FunctionException (code, new Object[] { theDate, val1, i1 });
                }

            	out.setLocalDate(t1);
            }
        }
        else if(((val1.getBaseType() == 262) && (val2.getBaseType() == 265))){

        	// Timestamp minus an integer subtracts whole days and keeps the time of day.
        	int dayInt = val2.getInteger ();

            final LocalDateTime dt = val1.getLocalTimestamp ();
            final LocalDateTime s = dt.minusDays(dayInt);

            out.setLocalTimestamp(s);

        }
        else
        {
        	// Type pairs no branch handles give null, not an error.
        	out.setNull();
        }
    }

    /**
     * Negates value2 and checks the addition against the long limits before doing it.
     * Long.MAX_VALUE minus -1 turns the right side into 1, which is more than MAX - MAX = 0, so
     * the call throws. A zero value1 is never checked, since neither test can be true for it.
     */
    public static long subtractSafe(long value1, long value2) throws FunctionException
    {
        value2 = -value2;

        if((value1 > 0 && value2 > (Long.MAX_VALUE - value1)) || (value1 <0 && value2 < (Long.MIN_VALUE - value1)))
        {
            // Puts the original sign back so the error message shows the operands as written.
            value2 = -value2;
            throw new FunctionException(3956150, new Object[]{Long.toString(value1), "-", Long.toString(value2)});
        }
        else{
            return value1 + value2;
        }
    }
}
