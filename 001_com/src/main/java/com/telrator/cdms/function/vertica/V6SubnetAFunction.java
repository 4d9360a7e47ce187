package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Returns a text representation of an IPv6 subnet in CIDR notation.
 * <p>
 * <b>Signature:</b> <code>V6_SUBNETA(VarBinary or Char, Integer)</code><br>
 * <b>Returns:</b> <code>Char(43)</code><br>
 * <b>Category:</b> internal<br>
 */
public class V6SubnetAFunction extends AbstractFunction {

    public V6SubnetAFunction(int identifier) {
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
                case 257: // binary
                    // The array is cloned so that masking never writes into the array that
                    // getByteArray returned.
                    byteAddr = v.getByteArray().clone();
                    if (byteAddr.length != 16) return;
                    break;
                case 267: // text
                    InetAddress inetAddress = null;
                    try {
                        inetAddress = InetAddress.getByName(v.toString());
                    } catch (UnknownHostException e) {
                        return;
                    }
                    byteAddr = inetAddress.getAddress();
                    // IPv4 text, also ::ffff:a.b.c.d, comes back as 4 bytes: mapped as V6_ATON maps it
                    if (byteAddr.length == 4) {
                        byte[] newByteAddr = new byte[16];
                        newByteAddr[10] = (byte)0xFF;
                        newByteAddr[11] = (byte)0xFF;
                        System.arraycopy(byteAddr, 0, newByteAddr, 12, 4);
                        byteAddr = newByteAddr;
                    }
                    break;
                default: // other types, numbers among them, give NULL
                    return;
            }

            // Mask it one byte at a time
            for (int i = 0; i < byteAddr.length; i++) {
                int currByte = (int)(byteAddr[i]);
                // maskBits counts down as whole bytes are kept. A mask of 20 keeps bytes 0 and 1,
                // ANDs byte 2 with 0xF0, and zeroes bytes 3 to 15.
                if (maskBits == 0) {
                    byteAddr[i] = 0;
                } else if (maskBits > 8) {
                    maskBits -= 8;
                } else if (maskBits <= 8) {
                    // The shift is done in int and the cast keeps the low 8 bits. For example, 8 -
                    // 4 leaves 0xFF0, which keeps the high nibble.
                    byteAddr[i] = (byte)(currByte & (0xFF << (8-maskBits)));
                    maskBits = 0;
                }
            }

            // Loop over the address two bytes at a time and print each 16-bit group
            StringBuffer addr = new StringBuffer(39);
            for (int byteCntr = 0; byteCntr < 8; byteCntr++) {
                // The 0xFF00 and 0xFF masks undo sign extension of negative bytes, so 0x20 and
                // 0x01 give "2001". Groups are printed without leading zeros and without ::
                // compression.
                int b1 = ((int)byteAddr[byteCntr << 1]) << 8 & 0xFF00;
                int b2 = (0x000000FF)
                        & ((int)byteAddr[(byteCntr << 1) + 1]);
                addr.append(Integer.toHexString(b1 | b2));
                if (byteCntr < 7) addr.append(":");
            }
            // The original mask value is appended, because the masking loop has reduced maskBits.
            addr.append('/')
                .append(mBits.getLong());

            result.setString(addr.toString());
        }
    }
}
