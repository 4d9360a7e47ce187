package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

// SYNTAX: ISUTF8 (value)
//	Returns "true" or "false" to indicate whether the contents of value are valid UTF-8 data (either a string or binary). 
public class IsUtf8Function extends AbstractFunction {
	
	/**
	 * The decoder's default replacement, U+FFFD; a varchar containing it is judged invalid.
	 */
	private static char REPLACEMENT_CHAR = Charset.forName("UTF-8").newDecoder().replacement().charAt(0);

	public IsUtf8Function(final int id) {
		super(id);
	}

	@Override
	public void compute(Value[] registers, int[] operands, Value result, QueryExecutionContext qec) throws FunctionException {
		result.setNull();

		// do not change any of the parameter types or values
		Value param0 = registers[operands[0]];

		if (param0.isNull())
			return;

		// Base types other than binary and varchar leave the result null.
		switch (param0.getDataType().getBaseType()) {
		case 257: // binary
			byte[] bytes = param0.getByteArray();
			// A new decoder on each call, because a CharsetDecoder keeps state and must not be
			// shared across threads.
			CharsetDecoder utf8Decoder = Charset.forName("UTF-8").newDecoder();
	        // REPORT makes bad bytes throw instead of being replaced, and the catch turns that
	        // into "false".
	        utf8Decoder.onMalformedInput(CodingErrorAction.REPORT);
	        utf8Decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
	        ByteBuffer bf = ByteBuffer.wrap(bytes);
	        try {
	            utf8Decoder.decode(bf);
	            // The results are the strings "true" and "false", not booleans.
	            result.setString("true");;
	        } catch (CharacterCodingException ex) {
	        	result.setString("false");
	        }
	        break;
	        
		// A varchar has already been decoded, so only a leftover U+FFFD marks bad input; a genuine
		// U+FFFD also gives "false".
		case 267: // varchar
			String s = param0.toString();
			for (int j = 0; j < s.length(); j++) {
				char c = s.charAt(j);
				if (c == REPLACEMENT_CHAR) {
		        	result.setString("false");
		        	return;
				}
			}
			result.setString("true");;
			break;
		}		
	}
}
