/*
 * Writes a value's double through the encoder; ShuntFactory picks it for base type 264 unless the
 * JDBC type is REAL.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.Value;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;

public class DoubleShunt extends Shunt {
    static DoubleShunt singleton = new DoubleShunt();

    public static DoubleShunt getInstance() {
        return singleton;
    }

    DoubleShunt() { }

    public int value2Buffer(Value v, WireEncoder encoder, ByteBufferHolder bbh) throws IOException {
        // The encoder's return value is passed straight back to the caller.
        return encoder.writeDouble(bbh, v.getDouble());
    }
}
