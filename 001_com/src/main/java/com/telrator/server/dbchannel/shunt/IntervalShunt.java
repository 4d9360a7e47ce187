/*
 * Writes an interval value as text tagged with a one-byte wire type code. Unlike the other shunts,
 * a new instance is made for each value, because the code depends on that value's interval mode.
 * The constructor fixes the code and value2Buffer uses it.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.PrimitiveDataType;
import com.telrator.data.Value;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;

public class IntervalShunt extends Shunt {
  byte typeCode;

  public static IntervalShunt getInstance(Value v) {
    return new IntervalShunt(v);
  }

  /**
   * The cast requires the value's data type to be a PrimitiveDataType. Any mode not listed below
   * throws IllegalStateException; for example, a mode of 0 does.
   */
  IntervalShunt(Value v) {
    PrimitiveDataType pdt = (PrimitiveDataType) v.getDataType();
    int mode = pdt.getIntervalMode();
    // map the interval mode to its wire type code
    switch (mode) {
    case 257:       typeCode = 101; break;
    case 4100:      typeCode = 103; break;
    case 65549:     typeCode = 106; break;
    case 1048587:   typeCode = 105; break;
    case 1114124:   typeCode = 113; break;
    case 16777224:  typeCode = 104; break;
    case 16781317:  typeCode = 108; break;
    case 17825801:  typeCode = 111; break;
    case 17829894:  typeCode = 109; break;
    case 17891338:  typeCode = 112; break;
    case 17895431:  typeCode = 110; break;
    case 268435459: typeCode = 102; break;
    case 268435714: typeCode = 107; break;
    default: throw new IllegalStateException("Unknown mode: " + mode);
    }
  }

  public int value2Buffer(Value v, WireEncoder encoder, ByteBufferHolder bbh) throws IOException {
    return encoder.writeInterval(null, bbh, typeCode, v.toString());
  }
}
