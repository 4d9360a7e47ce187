/*
 * Writes a value as an int; ShuntFactory chooses it for base type 265 with JDBC type TINYINT,
 * SMALLINT or INTEGER.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.Value;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;

public class IntegerShunt extends Shunt {
    static IntegerShunt singleton = new IntegerShunt();

    public static IntegerShunt getInstance() {
        return singleton;
    }

    IntegerShunt() { }

    public int value2Buffer(Value v, WireEncoder encoder, ByteBufferHolder bbh) throws IOException {
        // Only getInteger is read, so all three JDBC types are sent as an int.
        return encoder.writeInt(bbh, v.getInteger());
    }
}
