/*
 * Writes a value as character large-object data, taking its text from toString rather than from a
 * byte array.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.Value;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;

public class ClobShunt extends Shunt {
    static ClobShunt singleton = new ClobShunt();

    public static ClobShunt getInstance() {
        return singleton;
    }

    ClobShunt() { }

    public int value2Buffer(Value v, WireEncoder encoder, ByteBufferHolder bbh) throws IOException {
        // The full text is built as one String before the encoder receives it.
        return encoder.writeClob(bbh, v.toString());
    }
}
