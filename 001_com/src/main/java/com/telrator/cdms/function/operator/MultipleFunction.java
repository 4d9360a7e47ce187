/*
 * Multiplies two values for the binary * operator, choosing the arithmetic from the base type of
 * the output value: checked long multiplication, month-count interval scaling, second-count
 * interval scaling with a nine-digit fraction, checked double multiplication, or BigDecimal
 * multiplication. A null operand gives a null result. Each interval branch puts the interval
 * operand first, flattens it to one signed count, multiplies, checks the range, then writes the
 * magnitude back into fields plus a negate flag. Overflow, underflow and out-of-range results
 * raise FunctionException with code 3956150 or 3956250, and the two static multiplySafe overloads
 * hold the long and double checks.
 */
package com.telrator.cdms.function.operator;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.services.parser.IntervalLiteral;
import com.telrator.common.logging.Logger;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.Value;
import com.telrator.data.internal.IntervalValue;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;

/**
 * A function to implement the binary operator *.
 */
public class MultipleFunction extends AbstractFunction implements FunctionConstants {
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.operator.MultipleFunction");

    private static final BigDecimal BIG_ZERO = BigDecimal.valueOf(0);
    /**
     * Bounds for BigDecimal products in the interval branches: a product outside the long range
     * raises error 3956150 before longValue() could wrap it.
     */
    private static final BigDecimal LONG_MAX = new BigDecimal(Long.MAX_VALUE);
    private static final BigDecimal LONG_MIN = new BigDecimal(Long.MIN_VALUE);

    public MultipleFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        // Held as Object so the second interval branch can rebind it to a temporary IntervalValue
        // while the caller's value is kept in 'original'.
        Object out = outValue;
        Value first = values[paramCols[0]];
        Value second = values[paramCols[1]];
        if (first.isNull() || second.isNull()) {
            ((Value) out).setNull(); // null pass-through
            return;
        }

        if (((Value)out).getBaseType() == 265) {
            long left = first.getLong();
            long right = second.getLong();
            long result = multiplySafe(left, right, "*");
            ((Value) out).setLong(result);
        }
        else if (((Value)out).getBaseType() == 271) {
            // The operands may come in either order, so they are swapped to make the value of base
            // type 271 'first' and the multiplier 'second'.
            if (first.getBaseType() != 271) {
                Value temp = first; first = second; second = temp;
            }

            // Years and months are flattened into one signed month count, e.g. a negative 1 year 3
            // months gives (3 + 12) * -1 = -15.
            long months = (first.getMonth() + (first.getYear() * 12L)) * (first.isNegative() ? -1L : 1L);

            if (second.getBaseType() == 265) {
                long right = second.getLong();
                long result = months * right;
                // A product that wrapped does not divide back to the original count, e.g. a
                // wrapped result over right no longer equals months, so error 3956150 is raised.
                if (right != 0 && months != result / right)
                    throw new FunctionException(3956150, new Object[]{new IntervalLiteral(first), '*', second});
                months = result;
            }
            else {
                BigDecimal big1 = second.getBigDecimal();
                BigDecimal result = new BigDecimal(months).multiply(big1);
                if (result.compareTo(LONG_MAX) == 1 || result.compareTo(LONG_MIN) == -1)
                    throw new FunctionException(3956150, new Object[]{new IntervalLiteral(first), '*', second});
                // longValue() drops any fraction, so 3 months times 1.5 gives 4.5 and then 4
                // months.
                months = result.longValue();
            }

            // The month count, whether produced by the long or the BigDecimal path, must lie
            // within plus or minus 11999999999 or error 3956150 is raised.
            if (11999999999L < (months) || -11999999999L > (months))
                throw new FunctionException(3956150, new Object[]{new IntervalLiteral(first), '*', second});

            // The sign goes into the negate flag and only the magnitude is split, e.g. -15 months
            // becomes year 1, month 3, negated.
            if (months < 0) {
                months = Math.abs(months);
                ((Value) out).negate(true);
            }

            ((Value) out).setYear((int) (months / 12));
            ((Value) out).setMonth((int) (months % 12));
        }
        else if (((Value)out).getBaseType() == 272) {
            if (first.getBaseType() != 272) {
                Value temp = first; first = second; second = temp;
            }
            // The day-to-second fields are flattened into whole seconds, e.g. 1 day 2 h 3 m 4 s
            // gives 86400 + 7200 + 180 + 4 = 93784.
            long seconds = first.getDayOfMonth() * 86400L + first.getHour() * 3600L + first.getMinutes() * 60L + first.getSeconds();
            if (first.isNegative())
                seconds = -seconds;
            // The result's sign and fraction, decided here for this call alone: out may be
            // reused or be the first argument itself (SET x = x * 2 in a script).
            boolean negative = false;
            int nanos = 0;

            // The exact long path is used only for a base type 265 multiplier and an interval
            // without a fraction; every other case goes through BigDecimal.
            if (second.getBaseType() == 265 && first.getNanoSeconds() == 0) {
                long right = second.getLong();
                long result = seconds * right;
                if ((right != 0) && (seconds != result / right))
                    throw new FunctionException(3956150, new Object[]{new IntervalLiteral(first), '*', second});
                seconds = result;
            }
            else {
                BigDecimal big0 = null;
                if (first.getNanoSeconds() != 0) {
                    // pad the nanoseconds to nine fraction digits
                    String s = Math.abs(seconds) + ".";
                    // The nanoseconds are left-padded to nine digits so they read as a fraction,
                    // e.g. 12 s and 5000000 ns gives "12." + "00" + "5000000" = 12.005000000.
                    if (first.getNanoSeconds() < 100000000) {
                        if (first.getNanoSeconds() >= 10000000)
                            s += "0";
                        else if (first.getNanoSeconds() >= 1000000)
                            s += "00";
                        else if (first.getNanoSeconds() >= 100000)
                            s += "000";
                        else if (first.getNanoSeconds() >= 10000)
                            s += "0000";
                        else if (first.getNanoSeconds() >= 1000)
                            s += "00000";
                        else if (first.getNanoSeconds() >= 100)
                            s += "000000";
                        else if (first.getNanoSeconds() >= 10)
                            s += "0000000";
                        else
                            s += "00000000";
                    }
                    s += first.getNanoSeconds();
                    // The text was built from the magnitude, so the sign is put back here.
                    big0 = first.isNegative() ? new BigDecimal(s).negate() : new BigDecimal(s);
                }
                else {
                    big0 = new BigDecimal(seconds);
                }
                BigDecimal big1 = second.getBigDecimal();
                BigDecimal result = big0.multiply(big1);
                if (result.compareTo(LONG_MAX) == 1 || result.compareTo(LONG_MIN) == -1)
                    throw new FunctionException(3956150, new Object[]{new IntervalLiteral(first), '*', second});
                // longValue() truncates toward zero, so the whole seconds come from here and the
                // fraction is read separately from the decimal string below.
                seconds = result.longValue();
                // The sign is taken from the BigDecimal, so a product such as -0.5 stays negative
                // even though its whole seconds are 0.
                negative = result.signum() < 0;
                // toPlainString() gives digits without exponent notation, so the text after '.' is
                // the fraction.
                String s = result.toPlainString();
                int index = 0;
                if ((index = s.indexOf('.')) > -1) {
                    s = s.substring(index + 1);
                    int length = s.length();
                    // The fraction digits are cut to nine or right-padded to nine, e.g. "25"
                    // becomes "250000000", which is 0.25 s in nanoseconds.
                    if (length > 9)
                        s = s.substring(0,9);
                    else if (length == 8)
                        s += "0";
                    else if (length == 7)
                        s += "00";
                    else if (length == 6)
                        s += "000";
                    else if (length == 5)
                        s += "0000";
                    else if (length == 4)
                        s += "00000";
                    else if (length == 3)
                        s += "000000";
                    else if (length == 2)
                        s += "0000000";
                    else if (length == 1)
                        s += "00000000";
                    nanos = Integer.parseInt(s);
                }
            }

            // The whole-second count must lie within plus or minus 86399999999999 or error 3956150
            // is raised.
            if (86399999999999L < seconds || seconds < -86399999999999L)
                throw new FunctionException(3956150, new Object[]{new IntervalLiteral(first), '*', second});

            // The fields below take a magnitude, and the sign travels in the negate flag.
            if (seconds < 0) {
                negative = true;
                seconds = Math.abs(seconds);
            }

            int mode = ((PrimitiveDataType)((Value)out).getDataType()).getIntervalMode();

            // For other interval modes, compute into a temporary DAY TO SECOND value and copy it back.
            Object original = out;
            // After this block the magnitude is split into fields, e.g. 93784 s gives day 1, hour
            // 2, minute 3, second 4.
            if (mode != 17895431) {
                PrimitiveDataType pdt = (PrimitiveDataType)DataTypeFactory.createDataType(DataTypeFactory.DATA_TYPE_INTERVAL_DAY.getName(), DataTypeFactory.DATA_TYPE_INTERVAL_DAY);
                pdt.setIntervalMode(17895431);
                out = new IntervalValue(pdt);
            }
            ((Value)out).setDayOfMonth((int) (seconds / 86400L));
            ((Value)out).setHour((int) ((seconds % 86400L) / 3600L));
            ((Value)out).setMinutes((int) ((seconds % 86400L) % 3600L / 60L));
            ((Value)out).setSeconds((int) (((seconds % 86400L) % 3600L % 60L)));
            ((Value)out).setNanoSeconds(nanos);
            ((Value)out).negate(negative);
            // Only when a temporary was used are its fields copied into the caller's value.
            if (mode != 17895431) {
                ((Value)original).copyFrom((Value)out);
            }
        }
        else if (((Value)out).getBaseType() == 264) {
            // Operands whose base type is not in the case list below stay at 0.0.
            double left = 0.0;
            double right = 0.0;

            switch (first.getBaseType()) {
                case 265:
                case 264:
                case 263:
                case 267:
                    try {
                        // A NumberFormatException from getDouble() is turned into error 3953121
                        // carrying its message.
                        left = first.getDouble();
                    }
                    catch (NumberFormatException ex) {
                        throw new FunctionException(3953121, new Object[]{ex.getMessage()});
                    }
                    break;
            }
            switch (second.getBaseType()) {
                case 265:
                case 264:
                case 263:
                case 267:
                    try {
                        right = second.getDouble();
                    }
                    catch (NumberFormatException ex) {
                        throw new FunctionException(3953121, new Object[]{ex.getMessage()});
                    }
                    break;
            }
            double result = multiplySafe(left, right, "*");
            ((Value)out).setDouble(result);
        }
        else if (((Value)out).getBaseType() == 263) {
            // BigDecimal multiplication is exact, with the scale being the sum of the operand
            // scales, e.g. 1.5 * 2.25 = 3.375, and this branch has no range check.
            BigDecimal leftDec = first.getBigDecimal();
            BigDecimal rightDec = second.getBigDecimal();
            ((Value)out).setBigDecimal(leftDec.multiply(rightDec));
        }
    }

    /**
     * Checked long product: a product that wrapped does not divide back to left, e.g. 2^32 * 2^32
     * wraps to 0, and 0 / 2^32 != 2^32, so error 3956150 is raised.
     */
    public static long multiplySafe(long left, long right, String op) throws FunctionException {
        long result =  left * right;
        // Long.MIN_VALUE * -1 wraps back to Long.MIN_VALUE and the division check passes, so that
        // pair is tested on its own.
        if (right != 0 && (left != result / right || (left == Long.MIN_VALUE && right == -1)))
            throw new FunctionException(3956150, new Object[]{Long.toString(left), "*", Long.toString(right)});
        return result;
    }

    public static double multiplySafe(double left, double right, String op) throws FunctionException {
        double result = left * right;
        // A zero result from two non-zero factors means underflow, e.g. 1e-200 * 1e-200, giving
        // error 3956250.
        if (result == 0 && left != 0 && right != 0)
            throw new FunctionException(3956250, new Object[]{Double.toString(left), op, Double.toString(right)});
        // Overflow to infinity, e.g. 1e200 * 1e200, or a NaN result gives error 3956150.
        if (Double.isInfinite(result) || Double.isNaN(result))
            throw new FunctionException(3956150, new Object[]{Double.toString(left), op, Double.toString(right)});
        return result;
    }

}
