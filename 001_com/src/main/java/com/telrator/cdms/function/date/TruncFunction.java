package com.telrator.cdms.function.date;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Truncates a date to the start of its day, or a number to a given number of decimal places.
 *
 */
public class TruncFunction extends AbstractFunction implements FunctionConstants {
	private static Logger logger = Logger.getLogger("com.telrator.cdms.function.date.TruncFunction");
	
	/**
     * Constructor with a unique function ID.
     * 
	 * @param id the function ID
	 */
	public TruncFunction(final int id) {
		super(id);
	}

	@Override
	public void compute(final Value[] row, final int[] paramColumns, final Value outValue, 
			            final QueryExecutionContext qec) throws FunctionException
	{
	    
        outValue.setNull();
        
        Value value = row[paramColumns[0]];
        
        Value scale = null;
        
        if (paramColumns.length == 2) {
            scale = row[paramColumns[1]];
            // if the second parameter is null then output is null
            if (scale.isNull())
                return;
        }
        
        // A null scale or a null value both give null.
        if (value.isNull()) {
        	return;
        }

        // Date-like base types are cut to midnight in the JVM default time zone, and the result is
        // set as a date. If getDate returns null, the result stays null.
        switch(value.getBaseType()) {
        
        case 261:
        case 262:
        case 268:
                if (value.getDate() != null) {
                    DateTime dt = new DateTime(value.getDate().getTime());
                    outValue.setDate(new Date(new DateTime(dt.getYear(),dt.getMonthOfYear(),dt.getDayOfMonth(),0,0,0,0).getMillis()));
                }
                break;

        // a VARCHAR input is treated as a DECIMAL
        case 263:
        case 264:
        case 265:
        case 267:
                // scale defaults to 0 places if the second parameter is not given
                int scaleInt;
                // A scale or value that cannot be parsed as a number raises FunctionException
                // carrying the parser's message.
                try {
                    if (scale == null) {
                        scaleInt = 0;
                    } else {
                        scaleInt = scale.getInteger();
                    }
                } catch (NumberFormatException ex) {
                    throw new FunctionException(3953121, new Object[] {ex.getMessage()});  
                }
                // Negative scales still take the BigDecimal path for this type, because they clear
                // digits to the left of the point.
                if (value.getBaseType() == 265 && scaleInt >= 0) {
                    // nothing to truncate
                    outValue.copyFrom(value);
                    break;
                } 
                BigDecimal bd;
                try {
                    bd = value.getBigDecimal();
                } catch (NumberFormatException ex) {
                    throw new FunctionException(3953121, new Object[] {ex.getMessage()});  
                }
                // ROUND_DOWN truncates toward zero, so -2.78 at scale 1 gives -2.7.
                if (scaleInt >= 0) {
                    outValue.setBigDecimal(bd.setScale(scaleInt, BigDecimal.ROUND_DOWN));                    
                } else {
                    // A negative scale clears digits to the left of the point. With scale -2,
                    // 1234.5 becomes 12.345, then 12, then 1200.
                    bd = bd.movePointLeft(-scaleInt);
                    bd = bd.setScale(0, BigDecimal.ROUND_DOWN); // truncate to nearest 10^0
                    bd = bd.movePointRight(-scaleInt);
                    outValue.setBigDecimal(bd);
                }
                break;
        }
    
    }
}
