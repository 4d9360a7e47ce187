/*
 * Divides the first argument by the second, choosing the method from the output value's base type:
 * long integer division, interval division, exact decimal division at the output type's scale, or
 * floating-point division with checks for NaN and underflow. A null in either argument gives null,
 * and a zero divisor raises a FunctionException in every branch. The static helpers flatten a
 * day-time interval to seconds, or a year-month interval to months, then divide, range-check and
 * rebuild the interval fields. The long overloads first wrap the divisor in a BIGINT value.
 */
package com.telrator.cdms.function.operator;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionCodes;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.IntervalLiteral;
import com.telrator.common.logging.Logger;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;

public class DivideFunction extends AbstractFunction implements FunctionConstants, FunctionCodes {
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.operator.DivideFunction");

    /**
     * Compared with compareTo, which ignores scale, so a divisor of 0.00 also counts as zero.
     */
    private static final BigDecimal BIG_ZERO = BigDecimal.valueOf(0L);
    /**
     * These bounds are checked before BigDecimal.longValue(), which would otherwise silently keep
     * only the low-order 64 bits of an out-of-range quotient.
     */
    private static final BigDecimal LONG_MAX = new BigDecimal( Long.MAX_VALUE );
    private static final BigDecimal LONG_MIN = new BigDecimal( Long.MIN_VALUE );

    public DivideFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {
        Value value0 = values[paramCols[0]];
        Value value1 = values[paramCols[1]];

        if ((value0.isNull()) || (value1.isNull())) {
            outValue.setNull();
            return;
        }

        // Long division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3.
        if (outValue.getBaseType() == 265) {
            long left, right;
            try {
                left = value0.getLong();
                right = value1.getLong();

            } catch (final NumberFormatException nfe) {
                throw new FunctionException(3953121, new Object[] {nfe.getMessage()});
            }

            // Checked explicitly, because long division by zero would otherwise throw
            // ArithmeticException.
            if (right == 0) {
                throw new FunctionException(3956000, new Object[] {value0, value1});
            }

            outValue.setLong(left / right);

        } else if (outValue.getBaseType() == 272) {
            DivideFunction.divideIntervalDayInteger(outValue, value0, value1);
        } else if (outValue.getBaseType() == 271) {
            DivideFunction.divideIntervalYearInteger(outValue, value0, value1);
        } else if( outValue.getBaseType() == 263 ) {
            final BigDecimal left = value0.getBigDecimal();
            final BigDecimal right = value1.getBigDecimal();
            
            if( right.compareTo( BIG_ZERO ) == 0 ) {
                throw new FunctionException( 3956000, new Object[] {value0, value1} );
            }

            // The result scale comes from the output type's maximum number of fractional digits.
            final int output_scale = ((PrimitiveDataType) outValue.getDataType()).getMaxFractionalDigits();
            
            // At scale 0 the quotient is truncated; at other scales halves round up. For example,
            // 2 / 3 gives 0 at scale 0 and 0.67 at scale 2.
            if( output_scale == 0 ) {
                // truncate
                outValue.setBigDecimal( left.divide( right, 0, BigDecimal.ROUND_DOWN ) );
            } else {            
                // round
                outValue.setBigDecimal( left.divide( right, output_scale, BigDecimal.ROUND_HALF_UP ) );
            }
        } else if (outValue.getBaseType() == 264) {
            double left = 0.0;
            double right = 0.0;

            switch (value0.getBaseType()) {
                case 263:
                case 264:
                case 265:
                case 267:
                    try {
                        left = value0.getDouble();
                    } catch (final NumberFormatException nfe) {
                        throw new FunctionException(3953121, new Object[] {nfe.getMessage()});
                    }
            }

            switch (value1.getBaseType()) {
                case 263:
                case 264:
                case 265:
                case 267:
                    try {
                        right = value1.getDouble();
                    } catch (final NumberFormatException nfe) {
                        throw new FunctionException(3953121, new Object[] {nfe.getMessage()});
                    }
            }

            // A zero divisor is rejected before dividing, because double division would return
            // infinity or NaN instead of failing.
            if (right == 0.0) {
                throw new FunctionException(3956000, new Object[] {value0, value1});
            }

            final double result = left / right;
            // NaN can still come from NaN or infinite operands, such as infinity divided by
            // infinity.
            if (Double.isNaN(result)) {
                throw new FunctionException(3956000, new Object[] {value0, value1});
            }

            // Underflow: a non-zero dividend whose quotient rounds to 0.0, such as 1e-300 / 1e300,
            // is reported instead of being returned as zero.
            if (result == 0.0 && left != 0.0) {
                throw new FunctionException(3956250, new Object[] {value0, "/", value1});
            }

            if( outValue.getBaseType() == 263 ) {
                outValue.setBigDecimal( new BigDecimal(result) );
            } else {
                outValue.setDouble(result);
            }
        }
    }

    /**
     * Divides a day-time interval by a number.
     */
    public static void divideIntervalDayInteger(final Value outValue, final Value dividend, final Value divisor)
            throws FunctionException {
        // The interval is flattened to whole seconds, with the day count taken from getDayOfMonth;
        // 1 day 1 hour 1 minute 1 second gives 90061.
        long seconds = ((dividend.getDayOfMonth() * 86400L)
            + (dividend.getHour() * 3600L )
            + (dividend.getMinutes() * 60L )
            +  dividend.getSeconds());

        // The fields hold magnitudes and isNegative holds the sign, so the sign is applied here.
        if (dividend.isNegative()) {
            seconds = -seconds;
        }
        
        BigDecimal big0 = null;
        if( dividend.getNanoSeconds() > 0 ) {
            // The explicit "-" covers spans shorter than a second. For -0.5 s, seconds is 0 and
            // prints without a sign, so the text is built as "-0.500000000". For larger magnitudes
            // the sign already comes from seconds.
            final StringBuffer buf = new StringBuffer().append( dividend.isNegative() && seconds == 0 ? "-" : "" ).append( seconds );
            int nano = dividend.getNanoSeconds();
            // append the fractional part (".nnnnnnnnn") in plain notation
            buf.append( new BigDecimal( nano ).movePointLeft( 9 ).toPlainString().substring(1) );
            big0 = new BigDecimal( buf.toString() );
        } else {
            big0 = new BigDecimal( seconds );
        }
        
        final BigDecimal divisorDec = divisor.getBigDecimal();
        
        if( divisorDec.compareTo( BIG_ZERO ) == 0 ) {
            throw new FunctionException( 3956000, new Object[] {dividend, divisor} );            
        }
        
        // The quotient keeps 9 fractional digits, truncated toward zero, so nanosecond precision
        // survives.
        BigDecimal result = big0.divide( divisorDec, 9, BigDecimal.ROUND_DOWN );

        if ( result.compareTo( LONG_MAX ) == 1 || result.compareTo( LONG_MIN ) == -1 ) {
            throw new FunctionException(3956150, new Object[] {new IntervalLiteral(dividend),
                    Character.valueOf('/'), divisor});

        } else {
            long resultSeconds = result.longValue();

            // A second, symmetric bound on the whole-second quotient, checked after the long-range
            // test has made longValue() exact.
            if (86399999999999L < resultSeconds || resultSeconds < -86399999999999L) {
                throw new FunctionException(3956150, new Object[] {new IntervalLiteral(dividend),
                        Character.valueOf('/'), divisor});

            } else {
                // The sign is tested on the BigDecimal rather than on resultSeconds. A quotient
                // between -1 and 0 has a longValue of 0 but must still mark the output negative.
                if (result.signum() < 0) {
                    outValue.negate(true);
                    resultSeconds = Math.abs(resultSeconds);
                }

                // The fields are rebuilt from the absolute seconds, so 90061 gives 1 day, 1 hour,
                // 1 minute and 1 second.
                outValue.setDayOfMonth((int) (resultSeconds / 86400L));
                outValue.setHour((int) ((resultSeconds % 86400L) / 3600L));
                outValue.setMinutes((int) (((resultSeconds % 86400L) % 3600L) / 60L));
                outValue.setSeconds((int) (((resultSeconds % 86400L) % 3600L) % 60L));
                
                // At scale 9 the plain string always has nine fraction digits, so parsing them
                // gives nanoseconds directly: 90061.500000000 gives 500000000. A minus sign sits
                // before the point and is not included.
                String s = result.toPlainString();
                int index = 0;
                if( (index = s.indexOf( '.' ) ) > -1 ) {
                    s = s.substring( index + 1 );                    
                    outValue.setNanoSeconds( Integer.parseInt( s ) );
                }
            }
        }       
    }

    /**
     * Divides a day-time interval by a long.
     */
    public static void divideIntervalDayInteger(final Value outValue, final Value dividend, final long divisor)
            throws FunctionException {
        // Wraps the long in a default BIGINT value so that the Value overload does the work.
        final Value divisorValue = JdbcDataTypes.BIGINT.createDefaultValue();
        divisorValue.setLong(divisor);
        divideIntervalDayInteger(outValue, dividend, divisorValue);
    }

    /**
     * Divides a year-month interval by a number.
     */
    public static void divideIntervalYearInteger(final Value outValue, final Value dividend, final Value divisor)
            throws FunctionException {
        // The interval is flattened to a signed month count, so negative 2 years 1 month gives
        // -25.
        long months = ((dividend.getMonth() + (dividend.getYear() * 12L)))
                * (dividend.isNegative() ? -1L : 1L);
        
        // A base-type-265 divisor takes a long-division path that truncates toward zero; any other
        // divisor goes through BigDecimal.
        if( divisor.getBaseType() == 265 ) {
            final long divisorLong = divisor.getLong();
    
            if (divisorLong == 0) {
                throw new FunctionException(3956000, new Object[] {dividend, divisor});
            }
            
            // For example, -25 / 2 gives -12, which is stored as negative 1 year 0 months.
            long result = months / divisor.getLong();
    
            if (result < 0) {
                outValue.negate(true);
                result = Math.abs(result);
            }
    
            outValue.setMonth((int) (result % 12));
            outValue.setYear((int) (result / 12));
        } else {
            final BigDecimal big1 = divisor.getBigDecimal();
            
            if( big1.compareTo( BIG_ZERO ) == 0 ) {
                throw new FunctionException( 3956000, new Object[] {dividend, divisor} );
            }
            
            // Scale 0 with ROUND_DOWN keeps only whole months: 30 / 2.5 gives 12, and 31 / 2.5
            // also gives 12 because 12.4 is truncated.
            BigDecimal result = new BigDecimal( months ).divide( big1, 0, BigDecimal.ROUND_DOWN );
            
            if ( result.compareTo( LONG_MAX ) == 1 || result.compareTo( LONG_MIN ) == -1 ) {
                throw new FunctionException(3956150, new Object[] {new IntervalLiteral(dividend),
                        Character.valueOf('/'), divisor});            
            }

            // maxmonths bounds the month count in both directions; the preceding long-range check
            // makes longValue() exact here.
            final long maxmonths = 11999999999L;            
            if ( maxmonths < result.longValue() || -maxmonths > result.longValue() ) {
                throw new FunctionException(3956150, new Object[] {new IntervalLiteral(dividend),
                        Character.valueOf('/'), divisor});
            }
            
            long monthsResult = result.longValue();
            if (monthsResult < 0) {
                outValue.negate(true);
                monthsResult = Math.abs(monthsResult);
            }
            
            // Rebuilt from the absolute month count, so 12 becomes 1 year 0 months.
            outValue.setYear((int) (monthsResult / 12L ) );
            outValue.setMonth((int) (monthsResult % 12L ) );
        }
    }

    /**
     * Divides a year-month interval by a long.
     */
    public static void divideIntervalYearInteger(final Value outValue, final Value dividend, final long divisor)
            throws FunctionException {
        // Wraps the long the same way as the day-time long overload.
        final Value divisorValue = JdbcDataTypes.BIGINT.createDefaultValue();
        divisorValue.setLong(divisor);
        divideIntervalYearInteger(outValue, dividend, divisorValue);
    }
}
