package com.telrator.xml;

import com.telrator.xml.dom.DomUtils;

import org.w3c.dom.Document;

/**
 * Formats XML source text for storing and showing it.
 */
public class SourceTextFomatter {

  /** The document indented, with an XML declaration when declaration is set. */
  public static String getFormatXML(Document doc, boolean declaration) throws XmlException {
    String text = DomUtils.toString(doc, true);
    return declaration ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text : text;
  }
}
