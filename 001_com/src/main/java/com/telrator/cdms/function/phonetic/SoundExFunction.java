/*
 * Encodes a single argument with commons-codec Soundex and returns the code as a string, or null
 * when the argument is null.
 */
package com.telrator.cdms.function.phonetic;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.apache.commons.codec.language.Soundex;

/**
 * This implements the standard US SoundEx encoder delegating to the
 * Apache commons-codec.SoundEx code.
 */
public class SoundExFunction extends AbstractFunction implements FunctionConstants {

  public SoundExFunction(int identifier) {
    super(identifier);
  }

  @Override
  public void compute(Value[] values, int[] paramCols, 
      Value outValue, QueryExecutionContext qec) throws FunctionException {
    
    // The output is set to null before the check, so the early return on a null argument leaves it
    // null.
    outValue.setNull();
    Value param0 = values[paramCols[0]];

    if (param0.isNull()) {
      return;
    }

    // Only the first parameter is read; other parameters are never checked or used.
    outValue.setString(new Soundex().encode(param0.toString()));
  }
}
