/*
 * Writes a null marker for a value of base type 266, without reading anything from the value.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.Value;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;

public class NullShunt extends Shunt {
    static NullShunt singleton = new NullShunt();

    public static NullShunt getInstance() {
        return singleton;
    }

    NullShunt() { }

    /**
     * v is ignored, so the same call serves any null value.
     */
    public int value2Buffer(Value v, WireEncoder encoder, ByteBufferHolder bbh) throws IOException {
        return encoder.writeNull(bbh);
    }
}
