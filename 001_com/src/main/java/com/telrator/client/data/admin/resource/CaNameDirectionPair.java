package com.telrator.client.data.admin.resource;

import com.telrator.client.internal.CaJavaXmlCoder;
import com.telrator.client.internal.CaToken;

/**
 * A column of an index with its sort order.
 */
public class CaNameDirectionPair extends CaJavaXmlCoder {

  private String name;
  private CaToken order;

  public String getName() {
    return name;
  }

  public CaToken getOrder() {
    return order;
  }
}
