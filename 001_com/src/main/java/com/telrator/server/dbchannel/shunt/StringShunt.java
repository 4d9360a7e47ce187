/*
 * Writes a value as a string using its toString text, through one shared instance that
 * ShuntFactory chooses for base type 267.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.Value;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;

public class StringShunt extends Shunt {
    static StringShunt singleton = new StringShunt();

    public static StringShunt getInstance() {
        return singleton;
    }

    StringShunt() { }

    public int value2Buffer(Value v, WireEncoder encoder, ByteBufferHolder bbh) throws IOException {
        return encoder.writeString(bbh, v.toString());
    }
}
