/*
 * Compares the packed double-metaphone values of two arguments and copies one of four further
 * arguments to the output, chosen by how closely the decoded primary and alternate codes match.
 */
package com.telrator.cdms.function.phonetic;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * returns one of four provided values based on matching results
 * of the primary and alternate metaphones for two provided arguments.
*/
public class ScoreMetaphoneFunction extends AbstractFunction implements FunctionConstants {
  private static Logger logger = Logger.getLogger("com.telrator.cdms.function.phonetic.ScoreMetaphoneFunction");

  public ScoreMetaphoneFunction(int identifier) {
    super(identifier);
  }

  @Override
  public void compute(Value[] values, int[] paramCols, 
      Value outValue, QueryExecutionContext qec) throws FunctionException {

    // All six parameters are checked, so a null in any of the four result arguments also makes the
    // whole result null.
    for (int ndx = 0; ndx < paramCols.length; ndx++) {
      if (values[paramCols[ndx]].isNull()) {
        outValue.setNull();
        return;
      }
    }

    // Both halves of each packed value are decoded to strings, so codes are compared as text; two
    // zero values both decode to "" and count as equal.
    String primary1 = DoubleMetaphoneFunction.decodePrimary(values[paramCols[0]].getInteger());
    String alternate1 = DoubleMetaphoneFunction.decodeAlternate(values[paramCols[0]].getInteger());
    String primary2 = DoubleMetaphoneFunction.decodePrimary(values[paramCols[1]].getInteger());
    String alternate2 = DoubleMetaphoneFunction.decodeAlternate(values[paramCols[1]].getInteger());

    // Tests run from strongest to weakest, and the first hit wins: matching primaries pick
    // parameter 2 even when the alternates match too.
    if (primary1.equals(primary2)) {
      outValue.copyFrom(values[paramCols[2]]);
      return;
    } 
    // A cross match, where either value's alternate equals the other's primary, picks parameter 3.
    if ((alternate1.equals(primary2)) ||
        (primary1.equals(alternate2))) {
      outValue.copyFrom(values[paramCols[3]]);
      return;
    }
    if (alternate1.equals(alternate2)) {
      outValue.copyFrom(values[paramCols[4]]);
      return;
    }
    // With no primary, cross or alternate match, parameter 5 is the fallback.
    outValue.copyFrom(values[paramCols[5]]);
  }
}
