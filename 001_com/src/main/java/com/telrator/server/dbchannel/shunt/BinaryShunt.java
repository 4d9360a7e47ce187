/*
 * Writes a value's byte array through the encoder's binary writer, using one shared instance.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.Value;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;

public class BinaryShunt extends Shunt {
    static BinaryShunt singleton = new BinaryShunt();

    public static BinaryShunt getInstance() {
        return singleton;
    }

    /**
     * Package-private, so classes outside this package obtain the object through getInstance.
     */
    BinaryShunt() { }

    public int value2Buffer(Value v, WireEncoder encoder, ByteBufferHolder bbh) throws IOException {
        return encoder.writeBinary(bbh, v.getByteArray());
    }
}
