/*
 * Round-trips values through ArchiveAttributeCoder: encode writes one element into a fresh UTF-8
 * document, and decode reads it back from the root element with no expected type given. Maps,
 * lists, arrays and dates are compared before and after, and an element without a type is checked
 * to be refused.
 */
package com.telrator.server.api.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.api.ApiException;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ArchiveAttributeCoderTest {

  /**
   * Namespace of every element written here and of the refused element.
   */
  private static final String NS = "urn:archive";

  /**
   * attrName may be null, as in the array and list cases; close flushes the writer, so the
   * StringWriter holds the whole document when it is read.
   */
  private static String encode(String attrName, Object value) throws Exception {
    StringWriter out = new StringWriter();
    StreamWriter w = new StreamWriter(out, "UTF-8", false);
    w.writeStartDocument();
    ArchiveAttributeCoder.encodeAttribute(w, "attribute", NS, attrName, value);
    w.writeEndDocument();
    w.close();
    return out.toString();
  }

  /**
   * firstChildElement positions the reader on the root element before decodeAttribute reads it;
   * the second argument is passed as null.
   */
  private static Object decode(String xml) throws Exception {
    StreamReader r = new StreamReader(null, "UTF-8", new StringReader(xml));
    r.firstChildElement();
    return ArchiveAttributeCoder.decodeAttribute(r, null);
  }

  @Test
  public void nestedAttributeValuesRoundTrip() throws Exception {
    // The map mixes an Integer, a list holding a string that needs escaping and a Long, a Date and
    // a null entry; equals would fail if 7L came back as an Integer or if the null entry were
    // dropped.
    Map<String, Object> value = new LinkedHashMap<>();
    value.put("n", 5);
    value.put("l", List.of("a<b", 7L));
    value.put("when", new Date(1700000000000L));
    value.put("none", null);
    String xml = encode("props", value);
    assertTrue(xml.contains("name=\"props\""), xml);
    assertEquals(value, decode(xml));

    // The null inside the array has to survive, and the cast fails unless the decoded array is
    // really Integer[]; (byte) 0xff is -1.
    Integer[] ints = {1, null, 3};
    assertArrayEquals(ints, (Integer[]) decode(encode(null, ints)));
    byte[] bytes = {0, 1, (byte) 0xff};
    assertArrayEquals(bytes, (byte[]) decode(encode(null, bytes)));
    assertEquals(Arrays.asList(true, "x"), decode(encode(null, Arrays.asList(true, "x"))));
  }

  @Test
  public void attributeWithoutTypeIsRefused() {
    // The element has text but no type, and decoding throws ApiException with this code.
    ApiException e = assertThrows(ApiException.class, () -> decode("<attribute xmlns='" + NS + "'>5</attribute>"));
    assertEquals(9901213, e.getCode());
  }
}
