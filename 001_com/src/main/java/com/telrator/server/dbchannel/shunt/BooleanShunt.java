/*
 * Writes a value's boolean form through the encoder's boolean writer, using one shared instance.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.Value;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;

public class BooleanShunt extends Shunt {
    static BooleanShunt singleton = new BooleanShunt();

    public static BooleanShunt getInstance() {
        return singleton;
    }

    BooleanShunt() { }

    /**
     * Returns whatever int the encoder reports for the write.
     */
    public int value2Buffer(Value v, WireEncoder encoder, ByteBufferHolder bbh) throws IOException {
        return encoder.writeBoolean(bbh, v.getBoolean());
    }
}
