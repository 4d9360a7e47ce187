/*
 * Encodes server Values to XML with ExecuteXmlValueCoder and decodes them into fresh values of a
 * given type, checking the text written for binary, timestamp, escaped string, decimal and null
 * values. A table value is also decoded into one reused column array, to show that a row with a
 * missing column leaves that column null.
 */
package com.telrator.server.api.core.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

public class ExecuteXmlValueCoderTest {

  /**
   * Writes a single element named "value" in the urn:x namespace as the whole document.
   */
  private static String encode(Value v) throws Exception {
    StringWriter out = new StringWriter();
    StreamWriter w = new StreamWriter(out, "UTF-8", false);
    w.writeStartDocument();
    ExecuteXmlValueCoder.encode(w, "value", "urn:x", v);
    w.writeEndDocument();
    w.close();
    return out.toString();
  }

  private static Value decode(String xml, DataType type) throws Exception {
    StreamReader r = new StreamReader(null, "UTF-8", new StringReader(xml));
    r.firstChildElement();
    // The target value comes from the expected type, and decode has to report true for the test to
    // go on.
    Value v = type.createValue();
    assertTrue(ExecuteXmlValueCoder.decode(r, v));
    return v;
  }

  @Test
  public void procedureValuesTravelAsXml() throws Exception {
    Value bin = JdbcDataTypes.VARBINARY.createValue();
    bin.setByteArray(new byte[] {0, 15, (byte) 255});
    String xml = encode(bin);
    // The bytes 0, 15 and 255 are written as lowercase hex pairs: "00", "0f", "ff".
    assertTrue(xml.contains(">000fff<"), xml);
    assertEquals(bin.toString(), decode(xml, JdbcDataTypes.VARBINARY).toString());

    Value ts = ValueFactory.createValue(JdbcDataTypes.TIMESTAMP, "2024-02-29 13:45:01.5");
    xml = encode(ts);
    // The space between date and time is written as 'T', and the fraction ".5" is kept.
    assertTrue(xml.contains(">2024-02-29T13:45:01.5<"), xml);
    assertEquals(ts.toString(), decode(xml, JdbcDataTypes.TIMESTAMP).toString());

    Value s = ValueFactory.createValue(JdbcDataTypes.VARCHAR, "a<&>b");
    // The markup characters are escaped on encode and come back unchanged.
    assertEquals("a<&>b", decode(encode(s), JdbcDataTypes.VARCHAR).toString());
    // The trailing zero survives: "12.50", not "12.5".
    assertEquals("12.50", decode(encode(ValueFactory.createValue(JdbcDataTypes.DECIMAL, "12.50")), JdbcDataTypes.DECIMAL).toString());

    // A null INTEGER is written with nil="true" and decodes back to null.
    xml = encode(ValueFactory.createValue(JdbcDataTypes.INTEGER, null));
    assertTrue(xml.contains("nil=\"true\""), xml);
    assertTrue(decode(xml, JdbcDataTypes.INTEGER).isNull());
  }

  @Test
  public void aTableRowWithAColumnLeftOutKeepsNoValueOfTheRowBefore() throws Exception {
    RecordDataType type = DataTypeFactory.createTableDataType("t");
    type.addElement("a", JdbcDataTypes.INTEGER, 0);
    type.addElement("b", JdbcDataTypes.VARCHAR, 0);
    // The second row has no b element.
    TableCursor c = decode("<value><row><a>1</a><b>x</b></row><row><a>2</a></row></value>", type).getTableCursor();
    Value[] cols = c.createValueArray();
    // The same cols array is filled by both next calls, so if b were not reset it would still hold
    // "x" from the first row.
    assertTrue(c.next(cols) && c.next(cols));
    assertEquals("2", cols[0].toString());
    assertTrue(cols[1].isNull(), cols[1].toString());
  }
}
