package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * returns the type of an IPv6 address as an integer.
 * <p>
 * <b>Signature:</b> <code>V6_TYPE(string-or-bytes)</code><br>
 * <b>Returns:</b> <code>Integer</code><br>
 * <b>Category:</b> internal<br>
 * <p>
 * <b>Notes:</b><br>
 * Return values are:
 * 0 = Public address
 * 1 = Internal address (local network)
 * 2 = Loopback (localhost)
 * 3 = Unspecified address (all zeros)
 * 4 = Multicast address
 * The function takes a single character or binary parameter: the string-or-bytes parameter contains an IPv6 address in colon notation, or an IPv4 address in dotted notation.
 */
public class V6TypeFunction extends AbstractFunction {

    public V6TypeFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] argumentIndices, Value result, QueryExecutionContext context) throws FunctionException {
        result.setNull();
        Value v = values[argumentIndices[0]];
        if (v.isNull()) return;

        String addrString = null;
        switch (v.getDataType().getBaseType()) {
            case 257: // binary
                byte[] byteAddr = v.getByteArray();
                // Only exactly 16 bytes are accepted. Any other length returns NULL.
                if (byteAddr.length != 16) return;
                // The bytes are turned into colon hex text, so binary and text input share the
                // getByName parsing below. The groups have no leading zeros; for example, 0x20
                // 0x01 gives "2001".
                StringBuffer addr = new StringBuffer(43);
                for (int byteCntr = 0; byteCntr < 8; byteCntr++) {
                    int b1 = ((int)byteAddr[byteCntr << 1]) << 8 & 0xFF00;
                    int b2 = (0x000000FF)
                            & ((int)byteAddr[(byteCntr << 1) + 1]);
                    addr.append(Integer.toHexString(b1 | b2));
                    if (byteCntr < 7) addr.append(":");
                }
                addrString = addr.toString();
                break;
            case 267: // text
                addrString = v.toString();
                break;
            default: // other types, numbers among them, give NULL
                return;
        }

        InetAddress inetAddress = null;
        try {
            // Text may be a host name, which is resolved by lookup. An address that cannot be
            // resolved returns NULL here, whereas V6_ATON throws.
            inetAddress = InetAddress.getByName(addrString);
            long longResult = 0;
            // The checks run in this order, so the first match decides the code, and multicast (4)
            // is tested before unspecified (3). InetAddress does not treat fc00::/7 as site-local,
            // so those addresses return 0.
            if (inetAddress.isSiteLocalAddress() || inetAddress.isLinkLocalAddress()) {
                longResult = 1;
            } else if (inetAddress.isLoopbackAddress()) {
                longResult = 2;
            } else if (inetAddress.isMulticastAddress()) {
                longResult = 4;
            } else if (inetAddress.isAnyLocalAddress()) {
                longResult = 3;
            } else {
                longResult = 0;
            }
            result.setLong(longResult);
        } catch (UnknownHostException e) {
            return;
        }
    }

}
