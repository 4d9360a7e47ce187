package com.telrator.cdms.function.array;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.ArrayDataType;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.Value;
import com.telrator.data.ValueComparator;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * Find index of a given element in an array.
 */
public class FindIndexFunction extends AbstractFunction implements FunctionConstants
{
    public FindIndexFunction(int identifier)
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
        // Initialize results.
        outValue.setNull();

        // The first argument is the value searched for.
        Value param0 = values[paramCols[0]];
        // The second argument is the array searched.
        Value param1 = values[paramCols[1]];

        // find element in the array
        if (!param0.isNull() && !param1.isNull())
        {
            // An empty array skips the cast and the loop and returns 0.
            int length = param1.getNumElements();
            DataType itemType = ((ArrayDataType) param1.getDataType()).getItemType();

            // For a non-empty array, convert the searched value to the item type when the two
            // are not directly comparable but the value can be implicitly cast to the item type.
            if (length != 0 && !DataTypeComparator.isComparableToWithEquals(itemType, param0.getDataType()) &&
                DataTypeComparator.canImplicitlyCastTo(param0.getDataType(), itemType))
            {
                // The cast copy replaces param0 only for the comparisons below; the input slot
                // itself is not changed.
                Value v = itemType.createValue();
                v.copyFrom(param0);
                param0 = v;
            }

            // Linear scan stops at the first match, so with duplicates the lowest position wins.
            for (int j=0; j<length; j++)
            {
                // Case sensitivity and trailing-space handling follow the query's settings.
                boolean sensitive = qec.getQueryMetaInfo().isComparisonsCaseSensitive();
                boolean ignoreTrailingSpace = qec.getQueryMetaInfo().getIgnoreTrailingSpaces();
                Value v = param1.getValue(j);
                // Null elements are never matched, even when searching among nulls.
                if (!v.isNull())
                {
                    Value result = ValueComparator.equals(v, param0, sensitive, ignoreTrailingSpace);
                    if (result.getBoolean())
                    {
                        // A match at j=0 returns 1, so 0 can mean "not found".
                        outValue.setInteger(j+1, false);  // One-based.
                        return;
                    }
                }
            }

            // if not present, then find_index returns 0
            outValue.setInteger(0, true);
        }
    }
}
