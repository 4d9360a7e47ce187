package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * returns a native representation of an IPv6 or IPv4 subnet as a binary value, with the masked bits set to X'00'. The masked bits depend on the applied network mask.
 * <p>
 * <b>Signature:</b> <code>V6_SUBNETN(Numeric, Integer)</code><br>
 * <b>Returns:</b> <code>VarBinary(16)</code><br>
 * <b>Category:</b> internal<br>
 * <p>
 * <b>Notes:</b><br>
 * The address can be specified as a character, numeric, or binary value. If the address is numeric, it can be up to 38 digits.
 * <p>
 * Network mask bits can be in the range 0-128, inclusive.
 */
public class V6SubnetNFunction extends AbstractFunction {

    public V6SubnetNFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] argumentIndices, Value result, QueryExecutionContext context) throws FunctionException {
        result.setNull();
        Value v = values[argumentIndices[0]];
        Value mBits = values[argumentIndices[1]];

        if (!v.isNull() && !mBits.isNull()) {
            long maskBits = mBits.getLong();
            // A mask outside 0 to 128 returns NULL, not an error.
            if (maskBits < 0 || maskBits > 128) return;

            byte[] byteAddr = null;
            switch (v.getDataType().getBaseType()) {
                case 265: // integer
                    long longAddr = v.getLong();
                    // The long fills the low 8 bytes big-endian and the high 8 bytes stay zero, so
                    // there is no sign extension. For example, -1 gives eight 0x00 bytes followed
                    // by eight 0xFF bytes.
                    byteAddr = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                           (byte)(longAddr >> 56), (byte)(longAddr >> 48), (byte)(longAddr >> 40), (byte)(longAddr >> 32), (byte)(longAddr >> 24), (byte)(longAddr >> 16), (byte)(longAddr >> 8), (byte)(longAddr >> 0)};
                    break;
                case 263: // decimal
                    BigDecimal bd = v.getBigDecimal();
                    // The fraction is dropped by rounding toward negative infinity: 1.9 becomes 1
                    // and -1.5 becomes -2.
                    BigInteger bi = bd.setScale(0, RoundingMode.FLOOR).toBigInteger();
                    byte[] t = bi.toByteArray();
                    // toByteArray adds a sign byte, so values of 2^127 and above need 17 bytes and
                    // return NULL. Any 38-digit value is below 2^127 and fits.
                    if (t.length > 16) return;
                    byteAddr = new byte[16];
                    // The bytes are right-aligned and zero-padded, so -1, whose array is {0xFF},
                    // becomes fifteen 0x00 bytes followed by 0xFF.
                    System.arraycopy(t, 0, byteAddr, 16-t.length, t.length);
                    break;
                case 257: // binary
                    // Any length is accepted. Masking covers only as many bytes as the array has.
                    byteAddr = v.getByteArray().clone();
                    break;
                case 267: // text
                    InetAddress inetAddress = null;
                    try {
                        inetAddress = InetAddress.getByName(v.toString());
                    } catch (UnknownHostException e) {
                        return;
                    }
                    // Text that parses as IPv4 gives a 4-byte result here, not the 16 bytes that
                    // V6_ATON returns.
                    byteAddr = inetAddress.getAddress();
                    break;
                default: // other types, such as floating point, give NULL
                    return;
            }

            // Mask it one byte at a time
            for (int i = 0; i < byteAddr.length; i++) {
                int currByte = (int)(byteAddr[i]);
                if (maskBits == 0) {
                    byteAddr[i] = 0;
                } else if (maskBits > 8) {
                    maskBits -= 8;
                } else if (maskBits <= 8) {
                    byteAddr[i] = (byte)(currByte & (0xFF << (8-maskBits)));
                    maskBits = 0;
                }
            }
            // A mask longer than the array keeps every byte. For example, a mask of 128 on 4 bytes
            // changes nothing.
            result.setByteArray(byteAddr);
        }
    }
}
