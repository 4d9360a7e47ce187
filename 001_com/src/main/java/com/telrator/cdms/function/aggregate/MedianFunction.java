/*
 * Computes the median of a group. Each non-null input is copied and inserted at its binary-search
 * position, so the list stays sorted, and the middle element or elements are read after each call.
 * For an even count the two middle values are averaged in a type-specific way: dates and
 * timestamps move forward by half the period between them, and numbers take half their sum. The
 * size of each copy is reported to the query's memory resource info.
 */
package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.operator.PlusFunction;
import com.telrator.data.Value;
import com.telrator.data.ValueComparator;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class MedianFunction extends AggregateFunction implements FunctionConstants {

    /**
     * Period fields used for timestamps, so the gap is split into days, seconds and milliseconds
     * only, with hours and minutes counted in seconds.
     */
    private static final PeriodType DAY_SECOND_MILLIS = PeriodType.forFields(
            new DurationFieldType[]{DurationFieldType.days(),DurationFieldType.seconds(), DurationFieldType.millis()});

    protected List<Value> data;

	/**
	 * Uses the shared ValueComparator with both comparison flags false, rather than the query's
	 * settings used by MinFunction and MaxFunction.
	 */
	private static final Comparator<Value> valueComparator = new Comparator<Value>() {
		
		@Override
		public int compare( final Value lhs, final Value rhs ) {
			return ValueComparator.compare(lhs, rhs, false, false).getInteger();
		};
    };

    public MedianFunction(int identifier) {
        super(identifier);
        data = new ArrayList<Value>();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MedianFunction cloned = (MedianFunction) super.clone();
        cloned.data = new ArrayList<Value>();
        return cloned;
    }

    @Override
    public void compute(final Value[] values, final int[] paramCols, final Value outValue, final QueryExecutionContext qec)
            throws FunctionException {

    	if (outValue.getBaseType() == 266) {
    		outValue.setNull();
    		return;
    	}
		final Value candidate = values[paramCols[0]];
		// A null input adds nothing. It gives null only while the list is empty; otherwise the
		// current median is emitted again.
		if (candidate.isNull()) {
			if (data.isEmpty()) {
				outValue.setNull();
				return;
			}
		} else {
			// keep the list sorted by inserting at the search position
			int i = Collections.binarySearch( data, candidate, valueComparator );
			// binarySearch returns -(insertion point) - 1 when the value is absent, so -i-1
			// recovers the insertion point; for example, -3 becomes 2.
			if (i < 0) {
				i = -i-1;
			}
			final Value copy = candidate.getDataType().createValue();
			copy.copyFrom(candidate);
			data.add( i, copy );
			if (!qec.getMemoryResourceInfo().allocateMemory( copy.sizeOf(), false )) {
				// TODO throw exception -- not enough memory
			}
		}
		evaluate(outValue);
	}

    /**
     * For 4 sorted values the median uses indexes 1 and 2; for 5 values it uses ceil(5/2.0) - 1 =
     * 2, the middle index.
     */
    private void evaluate( final Value outValue ) throws FunctionException {
		if (data.size() % 2 == 0) {
            Value v1 = data.get( data.size() / 2 - 1 );
            Value v2 = data.get( data.size() / 2 );
            switch (outValue.getBaseType()) {
            case 261:
            	LocalDate d1 = v1.getLocalDate();
            	LocalDate d2 = v2.getLocalDate();
            	// Dates add half the whole-day gap to the earlier date, truncating, so a gap of 3
            	// days moves it forward 1 day.
            	Period period = new Period(d1, d2, PeriodType.days());
           		outValue.setLocalDate(d1.plusDays(period.getDays() / 2));
            	break;
            case 262:
            	LocalDateTime dt1 = v1.getLocalTimestamp();
            	LocalDateTime dt2 = v2.getLocalTimestamp();
            	// Timestamps halve the seconds and milliseconds separately. An odd day count adds
            	// 12 hours for the lost half day, so a 3-day gap gives 1 day 12 hours.
            	Period p = new Period(dt1, dt2, DAY_SECOND_MILLIS);
           		LocalDateTime t = dt1.plusSeconds(p.getSeconds()/2).plusMillis(p.getMillis()/2);
           		if(p.getDays()%2 == 0) {
           			t = t.plusDays(p.getDays()/2);
           		} else {
           			t = t.plusDays(p.getDays()/2).plusHours(12);
           		}
            	outValue.setLocalTimestamp(t);
            	break;
            case 263:
            	// Dividing a sum by 2 always terminates, so no MathContext is needed here.
            	outValue.setBigDecimal(v1.getBigDecimal().add(v2.getBigDecimal()).divide(BigDecimal.valueOf(2)));
            	break;
            case 264:
            	outValue.setDouble(PlusFunction.addSafe(v1.getDouble(), v2.getDouble(), "median")/2.0);
                break;
            case 265:
                // The sum is checked for overflow first; long division then truncates, so 3 and 4
                // give 3.
                long sum = PlusFunction.addSafe(v1.getLong(), v2.getLong(), "median");
				outValue.setLong(sum/2);
            	break;
            // For other base types an even count leaves the output as it was.
            default:
            }
        } else {
            final Value v = data.get( (int)Math.ceil( data.size() / 2.0 ) - 1 );
            outValue.copyFrom(v);
        }
	}
}
