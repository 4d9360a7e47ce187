package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the MD5 hash of the argument, as a hexadecimal string.
 *
 */
public class MD5Function
extends AbstractFunction
{
  public MD5Function(int identifier)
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

    byte[] digestableArgument = null;
    switch(paramValue.getBaseType()){
        // This base type is hashed from its raw bytes. Every other type is hashed from its string
        // form, encoded as UTF-8.
        case 257:
        	digestableArgument = paramValue.getByteArray();
        	break;
        default:
        	try {
        	digestableArgument = paramValue.toString().getBytes("UTF-8");
        	} catch ( UnsupportedEncodingException exp ) { /* shouldn't happen */ }
          break;
    }
    MessageDigest md5Computer = null;
    byte[] computedDigest = null;
    try {
    	md5Computer = MessageDigest.getInstance("MD5");
    } catch ( NoSuchAlgorithmException exp ) { /* Shouldn't happen */ }
    // getInstance returns a new digest object on each call, so nothing carries over between rows.
    md5Computer.reset();
    md5Computer.update(digestableArgument);
    computedDigest = md5Computer.digest();
    //convert the digest into an unsigned bigint and print it in hex
    BigInteger bigIntHash = new BigInteger(1, computedDigest);
    // BigInteger drops leading zero bytes. A digest that starts with byte 0x0A prints only 31 hex
    // digits, which is why the padding loop below is needed.
    String hexHash = bigIntHash.toString(16);
    //pad with leading zeros to the full 32 hex digits
    while(  hexHash.length() < 32 ){
    	hexHash = "0" + hexHash;
    }
	output.setString(hexHash);
  }
}
