/*
 * Round-trips values through MetadataAttributeCoder.encode and decode under the type byte given
 * for each one, and expects an equal value back. The values include boundary and awkward cases: a
 * string with non-ASCII characters, a string array with an empty element and one containing ';',
 * negative numbers and a map. The last check is that decoding null gives null.
 */
package com.telrator.server.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class MetadataAttributeCoderTest {

  private static Object roundTrip(int type, Object value) {
    return MetadataAttributeCoder.decode((byte) type, MetadataAttributeCoder.encode((byte) type, value));
  }

  @Test
  public void storedAttributesReadBackUnchanged() {
    assertEquals(Boolean.TRUE, roundTrip(1, Boolean.TRUE));
    assertEquals(new Date(1234567890123L), roundTrip(3, new Date(1234567890123L)));
    assertEquals(-2.5d, roundTrip(4, -2.5d));
    assertEquals(-70000, roundTrip(6, -70000));
    assertEquals(Long.MIN_VALUE + 1, roundTrip(7, Long.MIN_VALUE + 1));
    assertEquals((short) -300, roundTrip(8, (short) -300));
    assertEquals("caf\u00e9 \u4e2d", roundTrip(9, "caf\u00e9 \u4e2d"));
    assertArrayEquals(new int[] {1, -1, 65536}, (int[]) roundTrip(26, new int[] {1, -1, 65536}));
    assertArrayEquals(new double[] {0.5, -3}, (double[]) roundTrip(24, new double[] {0.5, -3}));
    assertArrayEquals(new short[] {7, -7}, (short[]) roundTrip(28, new short[] {7, -7}));
    assertArrayEquals(new String[] {"a", "", "b;c"}, (String[]) roundTrip(29, new String[] {"a", "", "b;c"}));
    HashMap<String, Integer> map = new HashMap<String, Integer>();
    map.put("k", 1);
    assertEquals(map, roundTrip(32, map));
    // Null input decodes to null for type 6 rather than failing.
    assertNull(MetadataAttributeCoder.decode((byte) 6, null));
  }
}
