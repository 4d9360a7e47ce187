package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigInteger;

/**
 * Converts a BIGINT value into its hexadecimal character representation.
 * <p>
 * <b>Signature:</b> <code>TO_HEX(INTEGER)</code><br>
 * <b>Returns:</b> <code>VARCHAR</code><br>
 * <b>Category:</b> Numeric<br>
 */
public class ToHexFunction extends AbstractFunction {

    public ToHexFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] argumentIndices, Value result, QueryExecutionContext context) throws FunctionException {
        // The result starts as NULL, so a NULL argument, or any base type other than 265 or 257,
        // returns NULL.
        result.setNull();
        Value v = values[argumentIndices[0]];
        if (!v.isNull()) {
            if (v.getBaseType() == 265) { // integer
                // toHexString reads the long as unsigned 64-bit, so 255 gives "ff" and -1 gives
                // "ffffffffffffffff".
                result.setString(Long.toHexString(v.getLong()));
            } else if (v.getBaseType() == 257) { // binary
                // Each byte is written as two hex digits, so {0x01, 0x00} gives
                // "0100" and {0xFF} gives "ff".
                byte[] bytes = v.getByteArray();
                StringBuilder sb = new StringBuilder(bytes.length * 2);
                for (byte b : bytes) {
                    sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
                }
                result.setString(sb.toString());
            }
        }
    }

}
