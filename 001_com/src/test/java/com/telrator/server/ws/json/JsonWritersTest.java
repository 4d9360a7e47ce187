package com.telrator.server.ws.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.math.BigDecimal;

import org.codehaus.jettison.mapped.MappedNamespaceConvention;
import org.junit.jupiter.api.Test;

public class JsonWritersTest {

  @Test
  public void xmlResultBecomesJsonWithoutIndentation() throws Exception {
    StringWriter out = new StringWriter();
    ExtendedMappedXMLStreamWriter w = new ExtendedMappedXMLStreamWriter(new MappedNamespaceConvention(), out);
    w.writeStartDocument();
    w.writeStartElement("row");
    w.writeCharacters("\n  ");
    w.writeStartElement("id");
    w.writeCharacters("12");
    w.writeEndElement();
    w.writeCharacters("\n  ");
    w.writeStartElement("name");
    w.writeCharacters("ann");
    w.writeEndElement();
    w.writeCharacters("\n");
    w.writeEndElement();
    w.writeEndDocument();
    w.close();
    assertEquals("{\"row\":{\"id\":12,\"name\":\"ann\"}}", out.toString());
  }

  @Test
  public void valuesAreWrittenAsJsonLiterals() throws Exception {
    StringWriter out = new StringWriter();
    new CisJSONWriter(out).array().value(new BigDecimal("1E+3")).value(Boolean.TRUE).value(null).value("a\"b").endArray();
    assertEquals("[1000,true,null,\"a\\\"b\"]", out.toString());
  }
}
