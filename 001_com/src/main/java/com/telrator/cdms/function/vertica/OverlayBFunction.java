package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Returns the string replaced fully or partially by the given replacement string expression at the specified starting area in the string expression.
 *
 *
 */
public class OverlayBFunction
extends AbstractFunction
{
  /**
   * Both strings are handled as UTF-8 bytes, so start and length count bytes, not characters.
   */
  private static final Charset UTF8 = Charset.forName("UTF-8");

  public OverlayBFunction(int identifier)
  {
    super(identifier);
  }

  public void compute(Value[] parameters, int[] parameterColumns, Value output, QueryExecutionContext qec)
  throws FunctionException
  {
    output.setNull();
    Value basisTarget = parameters[parameterColumns[0]];
	Value replacementBytes = parameters[parameterColumns[1]];
	Value startValue = parameters[parameterColumns[2]];
    Value lengthValue = null;
    // The length argument is optional. Without it, or when it is 0, the whole replacement is
    // written and overwrites the same number of bytes.
    if(parameterColumns.length == 4){
    	lengthValue = parameters[parameterColumns[3]];
    }
    if(basisTarget.isNull() || replacementBytes.isNull() || startValue.isNull()
    		|| (lengthValue != null && lengthValue.isNull())){
    	return;
    }
    int length2Replace = 0;
    if( lengthValue != null){
    	length2Replace = lengthValue.getInteger();
    }
	// The start offset is 1-based. A start beyond the end of the basis appends the replacement.
	int startOffset = startValue.getInteger();
    if (startOffset < 1)
      throw new FunctionException(
          3952063,
          new Object[]{basisTarget, replacementBytes, startValue});

    if (length2Replace < 0)
      throw new FunctionException(
          3952064,
          new Object[]{basisTarget, replacementBytes, startValue, lengthValue});

    byte[] basis = basisTarget.toString().getBytes(UTF8);
    byte[] replace = replacementBytes.toString().getBytes(UTF8);
    //now assembly
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    //now write first chunk
    int lengthA = Math.min(startOffset - 1, basis.length);
    baos.write(basis, 0, lengthA);

    //and now middle...
	int middleLength = length2Replace != 0 ?
						//it's smaller than range to replace
						Math.min(length2Replace, replace.length)
						//it's the larger than range to replace
						: replace.length ;
    baos.write(replace, 0, replace.length);

    //and finally the end
    if (basis.length > lengthA + middleLength){
    	int lengthB = lengthA + middleLength;
    	//skip the rest of the replaced range not covered by the replacement
    	if( length2Replace != 0 && length2Replace > replace.length ){
    		// When the given length exceeds the replacement, the extra basis bytes are skipped as
    		// well.
    		lengthB += (length2Replace - replace.length);
    	}
	    int lengthC = basis.length - lengthB;
	    if (lengthC > 0)
	      baos.write(basis, lengthB, lengthC);
    }
    // Any multi-byte character split by the byte offsets decodes as the UTF-8 replacement
    // character.
    String out = new String(baos.toByteArray(), UTF8);
	output.setString(out);
  }
}
