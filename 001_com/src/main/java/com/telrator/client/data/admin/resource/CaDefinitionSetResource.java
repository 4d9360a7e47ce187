package com.telrator.client.data.admin.resource;

import java.util.List;

/**
 * A definition set: its definitions, or the document it is made from.
 */
public class CaDefinitionSetResource extends CaResource {

  private List<CaDefinition> definitions;
  private CaXmlDocumentSet sourceDocument;

  public List<CaDefinition> getDefinitions() {
    return definitions;
  }

  public CaXmlDocumentSet getSourceDocument() {
    return sourceDocument;
  }
}
