/*
 * Implements GET_JSON_OBJECT with the JsonPath library: evaluates the path against the JSON text
 * and writes the match as text. A null argument or any evaluation failure leaves the result null.
 */
package com.telrator.cdms.function.hive;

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
 * GET_JSON_OBJECT(json, path): the JSON object at the path ("$.a.b[0]") in the JSON text, as
 * text; null when the JSON is invalid or the path finds nothing, as in Hive.
 */
public class GetJsonObjectFunction extends AbstractFunction implements FunctionConstants {

    public GetJsonObjectFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();

        Value param0 = values[paramCols[0]];
        Value param1 = values[paramCols[1]];
        if (param0.isNull() || param1.isNull()) {
            return;
        }
        Object result;
        try {
            // Any exception from parsing or evaluation is swallowed, so bad JSON or an unusable
            // path gives null rather than an error.
            result = JsonPath.read(param0.toString(), param1.toString());
        } catch (Exception e) {
            return;
        }
        // Objects and arrays arrive as Map and List and are serialized back to JSON; scalars use
        // toString, so a string match loses its quotes and a JSON null stays null.
        if (result instanceof List || result instanceof Map) {
            JsonProvider jsonProvider = JsonProviderFactory.createProvider();
            outValue.setString(jsonProvider.toJson(result));
        } else if (result != null) {
            outValue.setString(result.toString());
        }
    }
}
