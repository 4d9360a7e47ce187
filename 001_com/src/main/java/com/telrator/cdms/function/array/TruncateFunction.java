/*
 * Truncates one argument according to its base type code. For the first group of codes it keeps
 * only the calendar day, for the second it cuts a decimal to a precision taken from the optional
 * second argument, and for code 4100 it drops trailing elements. The output starts null and stays
 * null for null arguments, a null date and any unlisted type, and a null second argument returns
 * before the type is examined.
 */
package com.telrator.cdms.function.array;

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
 * discard all values in the collection from index n+1 on
 * final cardinality of n
 */
public class TruncateFunction extends AbstractFunction implements FunctionConstants
{
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.TruncateFunction");

    public TruncateFunction(int identifier)
    {
        super(identifier);
    }

    /**
     * Compute array functions.
     */
    @Override
    public void compute(Value[] values,
                        int[] paramCols,
                        Value outValue,
                        QueryExecutionContext qec)
        throws FunctionException
    {
        outValue.setNull();

        Value param0 = values[paramCols[0]];
        Value param1 = null;
        // A second argument is read only when exactly two parameters are given; otherwise param1
        // stays null.
        if (paramCols.length == 2)
        {
            param1 = values[paramCols[1]];
            if (param1.isNull())
                return;
        }
        // A null first argument returns here with the null output set above.
        if (param0.isNull())
            return;

        // Case labels are base type codes from getBaseType; anything not listed falls to default
        // and keeps the null output.
        switch (param0.getBaseType())
        {
            // for dates, discard time
            case 261:
            case 262:
            case 268:
                        // A null date leaves the output null. Otherwise the instant is split into
                        // year, month and day in the JVM default time zone and rebuilt at
                        // midnight, so 14:30 becomes 00:00 of the same day.
                        if (param0.getDate() != null) {
                            DateTime dt = new DateTime(param0.getDate().getTime());
                            dt = new DateTime(dt.getYear(),dt.getMonthOfYear(),dt.getDayOfMonth(),0,0,0,0);
                        outValue.setDate(new Date(dt.getMillis()));
                        }
                break;

            case 263:
            case 264:
            case 265:
            case 267:
                {
                    int precision;
                    try
                    {
                        // Precision defaults to 0 without a second argument, so every fractional
                        // digit is dropped. A NumberFormatException here is rethrown as a
                        // FunctionException carrying the parse message.
                        precision = param1 == null ? 0 : param1.getInteger();
                    }
                    catch (NumberFormatException ex)
                    {
                        throw new FunctionException(3953121,
                                                    new Object[] { ex.getMessage() });
                    }
                    //Shortcut - truncating this type with a non-negative precision is a no-op
                    if (param0.getBaseType() == 265 && precision >= 0)
                    {
                        // The input is copied unchanged, skipping the BigDecimal conversion.
                        outValue.copyFrom(param0);
                        return;
                    }
                    // ROUND_DOWN moves toward zero: 123.456 at precision 1 gives 123.4, and -1.79
                    // at 0 gives -1. Negative precision shifts the point left, truncates, then
                    // shifts back, so 123.456 at -1 becomes 12.3456, then 12, then 120.
                    BigDecimal bd;
                    try
                    {
                        bd = param0.getBigDecimal();
                    }
                    catch (NumberFormatException ex)
                    {
                        throw new FunctionException(3953121,
                                                    new Object[] { ex.getMessage() });
                    }

                    //Perform the truncate logic.
                    if (precision >= 0)
                    {
                        //Positive precision.  E.g. Truncate to N decimal places.
                        outValue.setBigDecimal(bd.setScale(precision, BigDecimal.ROUND_DOWN));
                    }
                    else
                    {
                        //Negative precision.  E.g. Truncate to -N digits to the left of the decimal point.
                        bd = bd.movePointLeft(-precision).setScale(0, BigDecimal.ROUND_DOWN).movePointRight(-precision);
                        outValue.setBigDecimal(bd);
                    }
                    break;
                }
            case 4100:
                    // Without a second argument this type gives null rather than using a default
                    // size.
                    if (param1 == null || param1.isNull())
                        return;
                    int size = param1.getInteger();
                    // The size must lie between 1 and the current element count; zero, a negative
                    // value or a value above the count throws IllegalArgumentException.
                    if (size <= 0 || size > param0.getNumElements())
                    {
                        // FIXME: add error code.
                        String msg = "Data exception-extend error: invalid 2nd argument (" +
                            size +
                            ") must be positive non zero integer," +
                            " and less than or equal to the initial size of the collection.";
                        throw new IllegalArgumentException(msg);
                    }

                    // remove last n elements from array
                    outValue.setNumElements(param0.getNumElements()-size);
                    // The count becomes the input count minus size, and the loop copies that many
                    // leading elements. For example, 5 elements with a size of 2 keeps indexes 0
                    // to 2, and a size equal to the count leaves the collection empty.
                    for (int j = 0; j < outValue.getNumElements(); j++)
                    {
                        outValue.setValue(j, param0.getValue(j));
                    }
                break;
                default:
                // do nothing
                break;
        }
    }
}
