/*
 * Returns the smallest of its arguments and copies it into output. Comparisons use the query's
 * case-sensitivity and trailing-space settings. The first argument seeds the running minimum, and
 * each later argument replaces it whenever the minimum does not compare less than it.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractOracleFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.data.ValueComparator;
import com.telrator.server.qe.QueryExecutionContext;

public class LeastFunction
extends AbstractOracleFunction
implements FunctionConstants
{
  public LeastFunction(int identifier)
  {
    super(identifier);
  }

  public void compute(Value[] parameters, int[] parameterColumns, Value output, QueryExecutionContext qec)
  throws FunctionException
  {
    output.setNull();
    nullifyEmptyString(parameters);
    
    Value minValue = parameters[parameterColumns[0]];

    // Both flags are read once from the query metadata and reused for every comparison in the
    // loop.
    boolean caseSensitive = qec.getQueryMetaInfo().isComparisonsCaseSensitive();
    boolean ignoreTrailingSpaces = qec.getQueryMetaInfo().getIgnoreTrailingSpaces();
    for (int j = 1; j < parameterColumns.length; j++)
    {
      Value value = parameters[parameterColumns[j]];

      // the result of this comparison is not used
      ValueComparator.greaterThan(minValue, value, caseSensitive, ignoreTrailingSpaces);
      
      // if 'minValue' is big
      // output will be false and we will pick up a smaller
      if(ValueComparator.FALSE_BOOLEAN == ValueComparator.lessThan(minValue, value, caseSensitive, ignoreTrailingSpaces))
      {
        // Replacing on a FALSE result also takes equal values, so for 5, 3, 3 the minimum moves
        // from 5 to the first 3 and then to the last 3. Any other lessThan result keeps the
        // current minimum.
        minValue = value;
      }
    }
    output.copyFrom(minValue);
  }
}
