package com.telrator.client.data.admin.resource;

import com.telrator.client.internal.CaJavaXmlCoder;

/**
 * The proprietary model of a resource, Base64 of its compressed bytes.
 */
public class CaModel extends CaJavaXmlCoder {

  private String proprietaryModel;

  public String getProprietaryModel() {
    return proprietaryModel;
  }
}
