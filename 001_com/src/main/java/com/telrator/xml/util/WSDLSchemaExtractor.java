package com.telrator.xml.util;

import com.telrator.xml.XmlException;
import com.telrator.xml.wsdl.WsdlDefinitions;
import com.telrator.xml.wsdl.WsdlReaderFactory;
import com.telrator.xml.wsdl.WsdlTypes;
import com.telrator.xml.xs.XsSchema;
import com.telrator.xml.xs.XsWriterFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the schemas of a WSDL document into files.
 */
public class WSDLSchemaExtractor {

  /**
   * Writes each inline schema of the WSDL text into a file named after the given one, with
   * "_1.xsd", "_2.xsd" ... in place of its extension.
   */
  public void createSchemaFile(String fileName, String wsdlText) throws XmlException {
    WsdlDefinitions defs = WsdlReaderFactory.newInstance().parseDefinitions(fileName, wsdlText);
    String base = fileName.lastIndexOf('.') > fileName.lastIndexOf('/') ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
    int n = 0;
    for (WsdlTypes types : defs.getAllTypes()) {
      for (XsSchema schema : types.getSchemas()) {
        String text = XsWriterFactory.newInstance().writeSchema(schema, true, true, true, null);
        try {
          Writer out = new OutputStreamWriter(new FileOutputStream(base + "_" + (++n) + ".xsd"), "UTF-8");
          try {
            out.write(text);
          } finally {
            out.close();
          }
        } catch (IOException e) {
          throw new XmlException(e);
        }
      }
    }
  }
}
