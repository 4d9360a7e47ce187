/*
 * Writes a value's float through the encoder; ShuntFactory picks it for base type 264 when the
 * JDBC type is REAL.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.Value;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;

public class FloatShunt extends Shunt {
    static FloatShunt singleton = new FloatShunt();

    public static FloatShunt getInstance() {
        return singleton;
    }

    /**
     * Package-private; callers use the shared object returned by getInstance.
     */
    FloatShunt() { }

    public int value2Buffer(Value v, WireEncoder encoder, ByteBufferHolder bbh) throws IOException {
        return encoder.writeFloat(bbh, v.getFloat());
    }
}
