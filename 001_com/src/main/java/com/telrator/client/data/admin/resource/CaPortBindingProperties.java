package com.telrator.client.data.admin.resource;

import com.telrator.client.internal.CaJavaXmlCoder;

/**
 * The transport binding of a port; the xsi:type of the element tells which one.
 */
public abstract class CaPortBindingProperties extends CaJavaXmlCoder {

  /** The local name of the binding's schema type. */
  public abstract String getXsTypeName();
}
