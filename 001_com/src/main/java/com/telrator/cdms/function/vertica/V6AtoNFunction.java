/*
 * Parses one text argument as an IP address with InetAddress.getByName and returns its raw address
 * bytes as a binary value. A NULL argument leaves the result NULL. A four-byte IPv4 address is
 * widened to a 16-byte form. A string that cannot be resolved becomes a FunctionException.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Converts a string IPv6 address in colon notation to a 16-byte array that you can manipulate and compute.
 * <p>
 * <b>Signature:</b> <code>V6_ATON(Char)</code><br>
 * <b>Returns:</b> <code>VarBinary(16)</code><br>
 * <b>Category:</b> internal<br>
 */
public class V6AtoNFunction extends AbstractFunction {

    public V6AtoNFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] argumentIndices, Value result, QueryExecutionContext context) throws FunctionException {
        // Cleared first, so the early return on a NULL argument leaves a NULL result.
        result.setNull();
        Value v = values[argumentIndices[0]];
        if (v.isNull()) return;

        try {
            InetAddress inetAddress = InetAddress.getByName(v.toString());
            byte[] byteAddr = inetAddress.getAddress();
            if (byteAddr.length == 4) {
                byte[] newByteAddr = new byte[16];
                newByteAddr[10] = (byte)0xFF;
                newByteAddr[11] = (byte)0xFF;
                newByteAddr[12] = byteAddr[0];
                newByteAddr[13] = byteAddr[1];
                newByteAddr[14] = byteAddr[2];
                newByteAddr[15] = byteAddr[3];
                byteAddr = newByteAddr;
            }
            result.setByteArray(byteAddr);
        } catch (UnknownHostException e) {
            throw new FunctionException(e);
        }
    }

}
