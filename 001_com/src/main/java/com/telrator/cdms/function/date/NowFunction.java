package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.joda.time.LocalDateTime;

/**
 * Function that gets the current date and time.
 *
 */
public class NowFunction extends AbstractFunction implements FunctionConstants {
	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.date.NowFunction");
	
	/**
     * Constructor with a unique function ID.
     * 
	 * @param id the function ID
	 */
	public NowFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(final Value[] row, final int[] paramColumns, final Value outValue, 
			            final QueryExecutionContext qec) throws FunctionException
	{
        // new LocalDateTime() reads the clock in the JVM default time zone, and the result carries
        // no zone. The clock is read on every call, so rows can get different values.
        outValue.setLocalTimestamp(new LocalDateTime());
	}

}
