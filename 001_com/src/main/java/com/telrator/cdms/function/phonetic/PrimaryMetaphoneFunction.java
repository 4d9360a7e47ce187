/*
 * Turns an integer packed by DoubleMetaphoneFunction back into its primary code text by decoding
 * the high 16 bits, one letter per nibble; a null argument gives null.
 */
package com.telrator.cdms.function.phonetic;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * Retrieves the primary metaphone value.
 */
public class PrimaryMetaphoneFunction extends AbstractFunction implements FunctionConstants {
  private static Logger logger = Logger.getLogger("com.telrator.cdms.function.phonetic.PrimaryMetaphoneFunction");

  public PrimaryMetaphoneFunction(int identifier) {
    super(identifier);
  }

  @Override
  public void compute(Value[] values, int[] paramCols, 
      Value outValue, QueryExecutionContext qec) throws FunctionException {

    for (int ndx = 0; ndx < paramCols.length; ndx++) {
      if (values[paramCols[ndx]].isNull()) {
        outValue.setNull();
        return;
      }
    }

    // For example, primary "KT" packs as 0x6D00 in the high half and decodes as K, T and two empty
    // nibbles, giving "KT"; a nibble of 1 makes decode throw IllegalArgumentException.
    int i = values[paramCols[0]].getInteger();
    outValue.setString(DoubleMetaphoneFunction.decodePrimary(i));
  }
}
