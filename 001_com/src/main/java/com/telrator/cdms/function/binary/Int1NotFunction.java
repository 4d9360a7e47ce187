package com.telrator.cdms.function.binary;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;

/**
 * Bitwise NOT of one integer kept within a signed N-byte range. Subclasses only change N.
 */
public class Int1NotFunction extends AbstractFunction implements FunctionConstants {

	protected int N = 1;

	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.binary.Int1AndFunction");
    
    /** 
     * <PRE>
     * Constructor for Int1NotFunction.
     * <pre>
     * @param identifier the identifier
     */
	public Int1NotFunction (int identifier) {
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
		
		if (!param0.isNull()) {
            
			// Get Value, and scale it to 0
			BigDecimal num1 = param0.getBigDecimal();
            // HALF_UP rounds ties away from zero, so 2.5 becomes 3.
            num1 = num1.setScale(0, BigDecimal.ROUND_HALF_UP);
            
            // Check for out-of-bounds
            if (!inBounds(num1)) {
                // The bounds check must come before longValue, which would drop the high bits of a
                // value beyond long range.
                throw new FunctionException(3958060, new Object[] { new Integer(N), param0 });
            }
            
			// Calculate result
            long result = ~(num1.longValue());
			
			// ~x equals -x-1, so 127 gives -128 and 5 gives -6, and the result stays in range.
			outValue.setBigDecimal(new BigDecimal(result));
		}
	}

    /**
     * Checks whether the argument fits in the intN datatype.
     */
    boolean inBounds(BigDecimal num1) {
        // For N=1, the accepted values run from -128 to 127.
        BigDecimal max = new BigDecimal(Math.pow(2.0, (N*8)-1));
        BigDecimal min = new BigDecimal(max.toBigInteger().negate());
        if ( (num1.compareTo(min) >= 0) &&
             (num1.compareTo(max) < 0) ) {
            return true;
        }
        else {
            return false;
        }
    }
	
}
