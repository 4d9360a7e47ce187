/*
 * Base type for the per-type writers, each of which encodes one Value into a ByteBufferHolder
 * through a WireEncoder.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.Value;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;

public abstract class Shunt {
    public abstract int value2Buffer(Value v, WireEncoder encoder, ByteBufferHolder bbh) throws IOException;
}
