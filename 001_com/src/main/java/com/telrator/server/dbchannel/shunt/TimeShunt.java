/*
 * Writes a time value, either by copying its pass-through bytes or by encoding getTime.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.Value;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;

public class TimeShunt extends Shunt {
    static TimeShunt singleton = new TimeShunt();

    public static TimeShunt getInstance() {
        return singleton;
    }

    TimeShunt() { }

    public int value2Buffer(Value v, WireEncoder encoder, ByteBufferHolder bbh) throws IOException {
        // Unlike DateTimeShunt, no time zone check is made: a pass-through encoder and stored
        // bytes are enough for the bytes to be copied unchanged.
        if (encoder.isPassThrough() && v.hasPassThruByteArray()) {
            byte[] array = v.getPassThruByteArray();
            return encoder.writeRawBytes(bbh, array, 0, array.length);
        } else {
            return encoder.writeTime(bbh, v.getTime());
        }
    }
}
