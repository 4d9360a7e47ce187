/*
 * Computes DIFFERENCE by encoding two string arguments with commons-codec Soundex and storing, as
 * a long, how many of the four code positions match (0 to 4); a null argument gives a null result.
 */
package com.telrator.cdms.function.phonetic;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.language.Soundex;

/**
 * DIFFERENCE Function. This function accepts two parameters and returns the
   number of matching characters of their SOUNDEX values.

 */
public class DifferenceFunction extends AbstractFunction implements FunctionConstants {
    public DifferenceFunction(int identifier) {
      super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, 
        Value outValue, QueryExecutionContext qec) throws FunctionException {
        
      // Every parameter column is scanned, not only the two that are compared, so a null in any of
      // them returns null before encoding starts.
      for (int ndx = 0; ndx < paramCols.length; ndx++) {
        if (values[paramCols[ndx]].isNull()) {
          outValue.setNull();
          return;
        }
      }

      try {
        // Only the first two parameters are read, as text from toString; an EncoderException from
        // Soundex is rethrown wrapped in FunctionException.
        outValue.setLong(new Soundex().difference(
          values[paramCols[0]].toString(),
          values[paramCols[1]].toString()));
      } catch (EncoderException e) {
        throw new FunctionException(e);
      }
    }
}
