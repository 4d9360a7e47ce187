/*
 * Writes a date value, either as its stored pass-through bytes or by re-encoding its date.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.Value;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;

public class DateShunt extends Shunt {
    static DateShunt singleton = new DateShunt();

    public static DateShunt getInstance() {
        return singleton;
    }

    DateShunt() { }

    public int value2Buffer(Value v, WireEncoder encoder, ByteBufferHolder bbh) throws IOException {
        // Both conditions must hold for the raw path. A pass-through encoder with a value that
        // lacks those bytes falls back to writeDate, as does any encoder that is not pass-through.
        if (encoder.isPassThrough() && (v.hasPassThruByteArray())) {
            byte[] array = v.getPassThruByteArray();
            return encoder.writeRawBytes(bbh, array, 0, array.length);
        } else {
            return encoder.writeDate(bbh, v.getDate());
        }
    }
}
