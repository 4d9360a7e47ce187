package com.telrator.cdms.function.binary;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;

/**
 * Left shift within a signed N-byte width. An optional third argument is ANDed into the value
 * before the shift.
 */
public class Int1ShlFunction extends AbstractFunction implements FunctionConstants {

	protected int N = 1;

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.binary.Int1ShlFunction");

    /** 
     * <PRE>
     * Constructor for Int1ShlFunction.
     * <pre>
     * @param identifier the identifier
     */
	public Int1ShlFunction (int identifier) {
		super(identifier);
	}
    
    /** 
     * <PRE>
     * The method that does the actual compute.
     * <pre>
     * @param values tbe array of function arguments
     * @param paramCols the parameter column indices
     * @param outValue the output value
     * @param qec the QueryExecutionContext
     */
	@Override
	public void compute (Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
		// The output starts as null, so a null argument or a null third argument yields null.
		outValue.setNull();
        
        // Set default case - Shl(x,y)
		Value param0 = values[paramCols[0]];
		Value param1 = values[paramCols[1]];
        Value param2 = null;
        
        // Override default case if three values are given - Shl(x,y,z)
        if (paramCols.length==3) {
            // A third argument is read only when exactly three parameters are given.
            param2 = values[paramCols[2]];
            if (param2.isNull()) {
        		return;
            }
        }
        
		if (!param0.isNull() && !param1.isNull()) {
            
			// Get Value, and scale it to 0
			BigDecimal num1 = param0.getBigDecimal();
            num1 = num1.setScale(0, BigDecimal.ROUND_HALF_UP);
            
			BigDecimal num2 = param1.getBigDecimal();
            // The shift count is rounded, then reduced modulo N*8 while keeping its sign. For N=1,
            // 10 becomes 2 and -10 becomes -2.
            num2 = num2.setScale(0, BigDecimal.ROUND_HALF_UP);
            
            // Chop num2 to be in range of intN datatype
            num2 = num2.remainder(new BigDecimal(N*8));
            
            BigDecimal num3 = null;
            if (param2 != null) {
                num3 = param2.getBigDecimal();
                num3 = num3.setScale(0, BigDecimal.ROUND_HALF_UP);
            }
            
            // Check for out-of-bounds
            if (!inBounds(num1,num2,num3)) {
                if (num3 != null) { 
                    throw new FunctionException(3958082, new Object[] { new Integer(N), param0, param1, param2 });
                }
                else {
                    throw new FunctionException(3958080, new Object[] { new Integer(N), param0, param1 });
                }
            }
            
			// Calculate result            
            long mask = num1.longValue();
            // Without a third argument the mask is num1 itself, so num1 & mask leaves num1
            // unchanged.
            if (param2 != null) mask = num3.longValue();
			long result = (num1.longValue() & mask) << (int)num2.longValue();
            
            // Set sign
            BigDecimal cast = new BigDecimal(2).pow((N*8)-1);
            // cast is 2^(N*8-1), the top bit of the N-byte width. For N=1 it is 128.
            long sign = result & cast.longValue();
            
            // Remove above-the-watermark bits
            if (N != 8) {
                // This step is skipped for N=8 because Java masks a long shift distance to six
                // bits, so -1L << 64 would stay -1 and clear every bit.
                long andMask = -1;
                andMask = andMask << (N*8);
                result = result & ~andMask;
            }
            
            // Apply the sign by extending it into the upper bits
            if (sign != 0 && N != 8) result = result | (-1L << (N*8));
			
			// Example for N=1: 96 << 1 = 192, bit 7 is set, the low byte is kept, and sign
			// extension gives -64.
			outValue.setBigDecimal(new BigDecimal(result));
		}
	}
	
    /**
     * Accepts num1, the reduced shift count and any third argument only when each is from min to
     * max-1.
     */
    boolean inBounds(BigDecimal num1, BigDecimal num2, BigDecimal num3) {
        BigDecimal max = new BigDecimal(Math.pow(2.0, (N*8)-1));
        BigDecimal min = new BigDecimal(max.toBigInteger().negate());
        if ( (num1.compareTo(min) >= 0) && (num2.compareTo(min) >= 0) &&
             (num1.compareTo(max) < 0) && (num2.compareTo(max) < 0) ) {
            if ( (num3 != null) &&
                 ((num3.compareTo(min) < 0) || (num3.compareTo(max) >= 0)) ) {
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return false;
        }
    }
}
