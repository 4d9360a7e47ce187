package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.io.UnsupportedEncodingException;

/**
 * Length of byte array or string value, in octets (bytes). For multi-byte character sets, there may be fewer characters than octets.
 * 
 *
 */
public class OctetLengthFunction
extends AbstractFunction
{
  public OctetLengthFunction(int identifier)
  {
    super(identifier);
  }

  public void compute(Value[] parameters, int[] parameterColumns, Value output, QueryExecutionContext qec)
  throws FunctionException
  {
    output.setNull();
    Value paramValue = parameters[parameterColumns[0]];
    if (paramValue.isNull())
      return;
    int octetLength = 0;
    switch(paramValue.getBaseType()){
        case 257:
        	octetLength = paramValue.getByteArray().length;
        	break;
        case 267:
        	String stringVal = paramValue.toString();
        	try{
        		// This counts UTF-8 bytes, not characters. For example, "é" is 2 octets and "€" is
        		// 3.
        		octetLength = stringVal.getBytes("UTF-8").length;
        	}catch( UnsupportedEncodingException exp ){
        		//this shouldn't be able to happen
        		throw new FunctionException( exp );
        	}
	        break;
	    // Other base types give 0 rather than NULL, because octetLength starts at 0 and is always
	    // written.
	    default:
	          break;
    }
	output.setLong(octetLength);
  }
}
