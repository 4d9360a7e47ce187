/*
 * Writes a value's byte array through the encoder's blob writer; one instance is created at class
 * load and shared by all callers.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.Value;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;

public class BlobShunt extends Shunt {
    static BlobShunt singleton = new BlobShunt();

    public static BlobShunt getInstance() {
        return singleton;
    }

    /**
     * The package-private constructor keeps outside code on getInstance.
     */
    BlobShunt() { }

    public int value2Buffer(Value v, WireEncoder encoder, ByteBufferHolder bbh) throws IOException {
        return encoder.writeBlob(bbh, v.getByteArray());
    }
}
