/*
 * Writes a value's long through the encoder; ShuntFactory uses it for base type 265 whenever the
 * JDBC type is not BIT, TINYINT, SMALLINT or INTEGER.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.Value;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;

public class LongShunt extends Shunt {
    static LongShunt singleton = new LongShunt();

    public static LongShunt getInstance() {
        return singleton;
    }

    LongShunt() { }

    public int value2Buffer(Value v, WireEncoder encoder, ByteBufferHolder bbh) throws IOException {
        return encoder.writeLong(bbh, v.getLong());
    }
}
