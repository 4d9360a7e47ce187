package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.Date;

/**
 * Function that gets the current date and time as a character string.
 *
 */
public class TimeOfDayFunction extends AbstractFunction implements FunctionConstants {
	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.date.TimeOfDayFunction");
	
	/**
     * Constructor with a unique function ID.
     * 
	 * @param id the function ID
	 */
	public TimeOfDayFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(final Value[] row, final int[] paramColumns, final Value outValue, 
			            final QueryExecutionContext qec) throws FunctionException
	{
        long time = System.currentTimeMillis();
        // Date.toString formats in the JVM default time zone using the pattern "EEE MMM dd
        // HH:mm:ss zzz yyyy". The result is a string, and milliseconds are dropped.
        outValue.setString(new Date(time).toString());
	}
	
}
