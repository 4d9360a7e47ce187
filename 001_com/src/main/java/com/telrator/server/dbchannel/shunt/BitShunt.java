/*
 * Sends an integer value as a boolean through the wire encoder, using one shared instance.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.Value;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;

public class BitShunt extends Shunt {
    static BitShunt singleton = new BitShunt();

    public static BitShunt getInstance() {
        return singleton;
    }

    BitShunt() { }

    public int value2Buffer(Value v, WireEncoder encoder, ByteBufferHolder bbh) throws IOException {
        // Any nonzero integer is written as true: 0 gives false, while 1 and -5 both give true.
        return encoder.writeBoolean(bbh, v.getInteger() != 0);
    }
}
