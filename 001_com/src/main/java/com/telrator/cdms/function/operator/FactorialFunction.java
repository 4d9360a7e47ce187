/*
 * Computes the factorial of a single argument by looking it up in a precomputed table rather than
 * multiplying. A null argument yields null. Only base type 265 is accepted, read as a long, and
 * out-of-range inputs raise separate FunctionExceptions for too large and for negative.
 */
package com.telrator.cdms.function.operator;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class FactorialFunction extends AbstractFunction implements FunctionConstants {
    /**
     * Entry n holds n! for n from 0 to 20. 20! is the largest factorial that fits in a long, so
     * any input of 21 or more is rejected.
     */
    private static final long[] array =
        {
            1,
            1,
            2,
            6,
            24,
            120,
            720,
            5040,
            40320,
            362880,
            3628800,
            39916800,
            479001600,
            6227020800L,
            87178291200L,
            1307674368000L,
            20922789888000L,
            355687428096000L,
            6402373705728000L,
            121645100408832000L,
            2432902008176640000L
        };

    public FactorialFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute( Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec ) throws
            FunctionException {
    	Value value0 = values[paramCols[0]];

        if( value0.isNull() ) {
        	outValue.setNull();
            return;
        }
        
        switch( value0.getBaseType() ) {
	        case 265:
	        	long in = value0.getLong();
	            
		        // The upper bound is array.length (21), tested before the negative check. Both
		        // tests run before the cast to int; for example, 5 reads array[5], which is 120.
		        if( in >= array.length ) {
		            throw new FunctionException( 3955270, new Object[] {in} );
		        }
		        if( in < 0 ) {
		            throw new FunctionException( 3955260, new Object[] {in} );
		        }
		        
	        	outValue.setLong( array[(int) in] );
	        	break;
	        // Any other base type fails with an unchecked IllegalArgumentException carrying the
	        // value's text, not with a FunctionException.
	        default:
	        	throw new IllegalArgumentException( value0.toString() );
        }
    }
}
