package com.telrator.xml.xs;

import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReporter;
import com.telrator.xml.util.DefinitionsResolver;

/**
 * Reads schema documents.
 */
public interface XsReader {

  void setResolver(DefinitionsResolver resolver);

  void setReporter(XmlReporter reporter);

  /** When set, the schemas that a schema imports, includes or redefines are read as well. */
  void setReadReferences(boolean readReferences);

  XsSchema parseSchema(String locationURL, String text) throws XmlException;

  /**
   * @param namespace the target namespace the schema must have, null for any
   */
  XsSchema parseSchema(String namespace, String locationURL, String text) throws XmlException;
}
