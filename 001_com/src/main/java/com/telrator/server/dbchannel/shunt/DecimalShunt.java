/*
 * Writes a decimal value, copying its pass-through bytes when the encoder allows and encoding its
 * BigDecimal otherwise.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.Value;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;

public class DecimalShunt extends Shunt {
    static DecimalShunt singleton = new DecimalShunt();

    public static DecimalShunt getInstance() {
        return singleton;
    }

    DecimalShunt() { }

    public int value2Buffer(Value v, WireEncoder encoder, ByteBufferHolder bbh) throws IOException {
        if (encoder.isPassThrough() && (v.hasPassThruByteArray())) {
            byte[] array = v.getPassThruByteArray();
            return encoder.writeRawBytes(bbh, array, 0, array.length);
        } else {
            // Validation runs only on the encoding path, before getBigDecimal is read; copied
            // pass-through bytes are not validated here.
            v.validate(false);
            return encoder.writeInternalBigDecimal(bbh, v.getBigDecimal());
        }
    }
}
