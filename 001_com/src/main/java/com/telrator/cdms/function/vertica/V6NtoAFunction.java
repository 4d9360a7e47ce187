package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Converts a 16-byte IPv6 address (or a 4-byte IPv4 one) to its text form, the reverse of
 * V6_ATON. An IPv4-mapped address (::ffff:a.b.c.d) is written in dotted form.
 * <p>
 * <b>Signature:</b> <code>V6_NTOA(VarBinary)</code><br>
 * <b>Returns:</b> <code>Varchar</code><br>
 */
public class V6NtoAFunction extends AbstractFunction {

    public V6NtoAFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] argumentIndices, Value result, QueryExecutionContext context) throws FunctionException {
        result.setNull();
        Value v = values[argumentIndices[0]];
        if (v.isNull()) return;

        byte[] addr = v.getByteArray();
        if (addr.length != 4 && addr.length != 16) return;
        try {
            // getByAddress does no lookup; it gives the Inet4Address of a mapped address itself.
            InetAddress inetAddress = InetAddress.getByAddress(addr);
            result.setString(inetAddress.getHostAddress());
        } catch (UnknownHostException e) {
            throw new FunctionException(e);
        }
    }
}
