package com.telrator.xml.xs;

import com.telrator.xml.XmlException;

/**
 * Writes schema documents as text.
 */
public interface XsWriter {

  String writeSchema(XsSchema schema) throws XmlException;

  /**
   * @param writeReferences false to leave out the locations of imports, includes and redefines
   * @param prettyPrint true to indent the text
   * @param wsdlNamespaceURI the namespace of the WSDL document the schema goes into, null for
   *        none; a schema keeps its own target namespace
   */
  String writeSchema(XsSchema schema, boolean writeReferences, boolean prettyPrint, String wsdlNamespaceURI)
    throws XmlException;

  /**
   * As above; with declaration set the text starts with an XML declaration.
   */
  String writeSchema(XsSchema schema, boolean writeReferences, boolean prettyPrint, boolean declaration,
                     String wsdlNamespaceURI) throws XmlException;
}
