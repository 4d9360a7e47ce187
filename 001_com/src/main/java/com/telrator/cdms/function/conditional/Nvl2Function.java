/*
 * Three-argument null test: copies the third argument when the first is null, otherwise the
 * second. Arguments are fetched before nullifyEmptyString is called on the values array.
 */
package com.telrator.cdms.function.conditional;

import com.telrator.cdms.function.AbstractOracleFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class Nvl2Function extends AbstractOracleFunction implements FunctionConstants{
    private static Logger logger = Logger.getLogger(Nvl2Function.class.getName());

    public Nvl2Function(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue,
            QueryExecutionContext qec) throws FunctionException {
        Value x=values[paramCols[0]];
        Value y=values[paramCols[1]];
        Value z=values[paramCols[2]];

        nullifyEmptyString(values);
        // Only the first argument's nullness is tested; the chosen one of y and z is copied as it
        // stands, even if null.
        if (x.isNull()){
            outValue.copyFrom(z);
        }
        else{
            outValue.copyFrom(y);
        }
    }
}
