package com.telrator.xml.wsdl;

import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.xml.XmlException;

import java.util.List;

/**
 * Reads WSDL 1.1 documents.
 */
public interface WsdlReader {

  WsdlDefinitions parseDefinitions(String locationURL, String text) throws XmlException;

  /**
   * Reads the first source as the WSDL document; the others are the documents it imports, found
   * by their location.
   */
  WsdlDefinitions parseDefinitions(String locationURL, List<DefinitionSetSource> sources) throws XmlException;
}
