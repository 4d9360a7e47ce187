/*
 * Lower-cases the first argument's text and returns it, giving null when that argument is null.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class LowerFunction
		extends AbstractFunction
		implements FunctionConstants {

	@SuppressWarnings("unused")
	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.LowerFunction");

	public LowerFunction(int identifier) {
		super(identifier);
	}

	@Override
	public void compute(Value[] values, int[] paramCols, Value outValue,
			QueryExecutionContext qec) throws FunctionException {

		outValue.setNull();

	    Value firstParam = values[paramCols[0]];

	    // If any param is null then we return null.
	    //
	    if(firstParam.isNull())
	    	return;   //already set to null on outside


	    // The no-argument toLowerCase uses the JVM's default locale, and no case-sensitivity
	    // setting from the query context is consulted here.
	    outValue.setString(firstParam.toString().toLowerCase());
	}
}
