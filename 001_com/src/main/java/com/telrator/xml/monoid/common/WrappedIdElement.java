package com.telrator.xml.monoid.common;

import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids that a request element wraps: the text of each child element, or its id attribute
 * when it has no text.
 */
public class WrappedIdElement {

  private final List<String> ids = new ArrayList<String>();

  /** Reads the children of the element the reader stands on. */
  public WrappedIdElement(XmlReader reader) throws XmlException {
    for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
      String id = reader.getAttributeValue("id");
      String text = reader.getAllCharacters();
      if (text != null && text.trim().length() > 0) {
        id = text.trim();
      }
      if (id != null) {
        ids.add(id);
      }
    }
  }

  /** The first id, null if there is none. */
  public String getIdValue() {
    return ids.isEmpty() ? null : ids.get(0);
  }

  public List<String> getIdValues() {
    return ids;
  }
}
