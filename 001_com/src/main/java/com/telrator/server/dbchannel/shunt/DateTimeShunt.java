/*
 * Writes a timestamp value, copying its pass-through bytes when it can and re-encoding it
 * otherwise.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.Value;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;

public class DateTimeShunt extends Shunt {
    static DateTimeShunt singleton = new DateTimeShunt();

    public static DateTimeShunt getInstance() {
        return singleton;
    }

    DateTimeShunt() { }

    public int value2Buffer(Value v, WireEncoder encoder, ByteBufferHolder bbh)
            throws IOException
    {
        // Raw bytes are copied only when the encoder is pass-through, the encoder reports the same
        // time zone, and the value carries pass-through bytes. Otherwise the timestamp is encoded
        // together with the value's hour.
        if (encoder.isPassThrough() && (encoder.isSameTimezone() && v.hasPassThruByteArray())) {
            byte[] array = v.getPassThruByteArray();
            return encoder.writeRawBytes(bbh, array, 0, array.length);
        } else {
            return encoder.writeTimestamp(bbh, v.getTimestamp(), v.getHour());
        }
    }
}
