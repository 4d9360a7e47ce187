package com.telrator.cdms.function.binary;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;

/**
 * Bitwise XOR of two integers kept within a signed N-byte range. Subclasses only change N to 2, 4
 * or 8.
 */
public class Int1XorFunction extends AbstractFunction implements FunctionConstants {

	protected int N = 1;

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.binary.Int1XorFunction");

    /** 
     * <PRE>
     * Constructor for Int1XorFunction.
     * <pre>
     * @param identifier the identifier
     */
	public Int1XorFunction (int identifier) {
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
		// The output starts as null, so a null argument leaves a null result.
		outValue.setNull();
        
		Value param0 = values[paramCols[0]];
		Value param1 = values[paramCols[1]];
		
		if (!param0.isNull() && !param1.isNull()) {
            
			// Get Value, and scale it to 0
			BigDecimal num1 = param0.getBigDecimal();
            // HALF_UP rounds ties away from zero, so 2.5 becomes 3 and -2.5 becomes -3.
            num1 = num1.setScale(0, BigDecimal.ROUND_HALF_UP);
            
			BigDecimal num2 = param1.getBigDecimal();
            num2 = num2.setScale(0, BigDecimal.ROUND_HALF_UP);
            
            // Check for out-of-bounds
            if (!inBounds(num1,num2)) {
                // The bounds check must come before longValue, which would drop the high bits of a
                // value beyond long range.
                throw new FunctionException(3958040, new Object[] { new Integer(N), param0, param1 });
            }
            
			// Calculate result
            long result = num1.longValue() ^ num2.longValue(); 
			
			// Both operands are in range, so the XOR of their sign-extended longs is too.
			outValue.setBigDecimal(new BigDecimal(result));
		}
	}

    /**
     * Checks whether the arguments fit in the intN datatype.
     */
    boolean inBounds(BigDecimal num1, BigDecimal num2) {
        BigDecimal max = new BigDecimal(Math.pow(2.0, (N*8)-1));
        BigDecimal min = new BigDecimal(max.toBigInteger().negate());
        if ( (num1.compareTo(min) >= 0) && (num2.compareTo(min) >= 0) &&
             (num1.compareTo(max) == -1) && (num2.compareTo(max) == -1) ) {
            return true;
        }
        else {
            return false;
        }
    }
	
}
