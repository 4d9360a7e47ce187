/*
 * Evaluates a JsonPath expression from the second argument against the JSON text in the first and
 * returns the match as a string. List or Map results are serialized back to JSON through the
 * library's default provider, scalars use their toString form, and any failure during evaluation
 * becomes a FunctionException.
 */
package com.telrator.cdms.function.json;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.JsonProvider;
import com.jayway.jsonpath.spi.JsonProviderFactory;

import java.util.List;
import java.util.Map;

/**
 * Implements:
 * <ul>
 * <li>FUNCTION JSON.READ(json STRING,path STRING) RETURNS STRING</li>
 * </ul>
 *
 */
public class JsonPathFunction extends AbstractFunction implements FunctionConstants
{
    public JsonPathFunction(int identifier)
    {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue,QueryExecutionContext qec) throws FunctionException
    {
        outValue.setNull();

        // Verify that inputs are not null and are the correct type
        for (int i=0; i<paramCols.length; i++) {
            if ((values[paramCols[i]].isNull()) ||
                    (values[paramCols[i]].getBaseType() != 267)) {
                return; // Non-string inputs are considered NULL
            }
        }
  
        try {
            // Perform the computation
            Object result = JsonPath.read(values[paramCols[0]].toString(),values[paramCols[1]].toString());
            if (result==null) {
                outValue.setNull();
            }
            else if ((result instanceof List) || (result instanceof Map)){

                JsonProvider jsonProvider = JsonProviderFactory.createProvider();
                outValue.setString(jsonProvider.toJson(result));
            }
            else {
                outValue.setString(result.toString());
            }
        }
        catch (Exception e){
            throw new FunctionException(e);
        }
    }
}
