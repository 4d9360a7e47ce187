/*
 * Holds one source text of a definition set and the location it was read from, as an immutable
 * serializable value. Equality and hashing use both fields, and either may be null.
 */
package com.telrator.common.repository;

import java.io.Serializable;

/**
 * One source document of a definition set: its text and the location it came from.
 */
public class DefinitionSetSource implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String sourceText;
  private final String location;

  public DefinitionSetSource(String sourceText, String location) {
    this.sourceText = sourceText;
    this.location = location;
  }

  public String getSourceText() {
    return sourceText;
  }

  public String getLocation() {
    return location;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DefinitionSetSource))
      return false;
    DefinitionSetSource s = (DefinitionSetSource) o;
    // Sources match only when both the text and the location match, with null matching null;
    // hashCode combines the same two fields, so equal sources hash alike.
    return (sourceText == null ? s.sourceText == null : sourceText.equals(s.sourceText))
        && (location == null ? s.location == null : location.equals(s.location));
  }

  @Override
  public int hashCode() {
    return (sourceText == null ? 0 : sourceText.hashCode()) * 31 + (location == null ? 0 : location.hashCode());
  }
}
