package com.telrator.xml.wsdl;

import com.telrator.xml.xs.XsSchema;

import java.util.ArrayList;
import java.util.List;

/**
 * The types section of a WSDL document: its inline schemas.
 */
public class WsdlTypes {

  private final List<XsSchema> schemas = new ArrayList<XsSchema>();

  public List<XsSchema> getSchemas() {
    return schemas;
  }
}
