/*
 * Describes a table index: its name, its type token, whether it is unique, its ordered columns and
 * its attributes.
 */
package com.telrator.client.data.admin.resource;

import com.telrator.client.data.util.common.CaAttribute;
import com.telrator.client.internal.CaJavaXmlCoder;
import com.telrator.client.internal.CaToken;
import java.util.List;

/**
 * An index of a table.
 */
public class CaIndex extends CaJavaXmlCoder {

  private String name;
  private CaToken type;
  private Boolean unique;
  /**
   * Each column comes with a sort order token.
   */
  private List<CaNameDirectionPair> columns;
  private List<CaAttribute> attributes;

  public String getName() {
    return name;
  }

  public CaToken getType() {
    return type;
  }

  /**
   * Returns a Boolean wrapper that may be null; using it directly as a condition unboxes it and
   * throws NullPointerException when it is null.
   */
  public Boolean isUnique() {
    return unique;
  }

  public List<CaNameDirectionPair> getColumns() {
    return columns;
  }

  public List<CaAttribute> getAttributes() {
    return attributes;
  }
}
