/*
 * Round-trips a PASSWORD_STRING attribute through ApiAttributeCoder: clear text read from XML is
 * held as an EncryptedString, writing it leaves the clear text out of the XML, and reading that
 * XML back restores the same clear text and config id.
 */
package com.telrator.common.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telrator.common.security.EncryptedString;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

public class ApiAttributeCoderTest {

  /**
   * Wraps the attribute in an attributes element of the coder's namespace, steps into its first
   * child and returns the first attribute read.
   */
  static Attribute read(String attributeXml) throws Exception {
    StreamReader r = new StreamReader(null, "UTF-8", new StringReader(
        "<attributes xmlns='" + ApiAttributeCoder.NAMESPACE + "'>" + attributeXml + "</attributes>"));
    r.firstChildElement();
    return ApiAttributeCoder.readAttributeList(r).get(0);
  }

  @Test
  public void anAttributeReadsBackWhatItWrites() throws Exception {
    // a client's password in clear text, kept encrypted
    Attribute a = read("<attribute><name>pw</name><type>PASSWORD_STRING</type><value>secret</value></attribute>");
    assertEquals("secret", ((EncryptedString) a.getValue()).getClearText());
    a.setConfigId("admin.password");
    StringWriter text = new StringWriter();
    StreamWriter w = new StreamWriter(text, "UTF-8", true, "1.0");
    ApiAttributeCoder.writeAttribute(w, a);
    w.close();
    // The written XML must not contain the clear text; it is also the assertion message, so a
    // failure shows what was written.
    assertFalse(text.toString().contains("secret"), text.toString());
    Attribute back = read(text.toString());
    assertEquals("secret", ((EncryptedString) back.getValue()).getClearText());
    assertEquals("admin.password", back.getConfigId());
  }
}
