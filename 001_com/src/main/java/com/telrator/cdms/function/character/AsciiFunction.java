/*
 * Returns the numeric code of the first character of the first argument's text as an integer,
 * giving null when that argument is null or its text is empty.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

public class AsciiFunction
extends AbstractFunction
implements FunctionConstants
{
    @SuppressWarnings("unused")
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.character.AsciiFunction");

    public AsciiFunction(int identifier)
    {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
    throws FunctionException
    {
        // Only the first parameter column is read, and any further columns are ignored.
        Value firstParam = values[paramCols[0]];

        if (firstParam.isNull())
        {
            outValue.setNull();
            return;
        }
        String firstString = firstParam.toString(); // no conversion necessary
        if (firstString.isEmpty())
            outValue.setNull(); // in case this function does not treat '' as null, return null
        else
        {
            // charAt yields one UTF-16 code unit widened to int, so 'Abc' gives 65; a character
            // outside the basic plane yields only its first surrogate unit.
            int ascii = firstString.charAt(0);
            outValue.setInteger(ascii, false);
        }
    }

}
