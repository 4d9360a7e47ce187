package com.telrator.client.data.admin.resource;

import com.telrator.client.internal.CaJavaXmlCoder;

/**
 * A cache target: the table of the cache data source that stores one output.
 */
public class CaTargetPathTypePair extends CaJavaXmlCoder {

  private String path;
  private String targetName;

  public String getPath() {
    return path;
  }

  public String getTargetName() {
    return targetName;
  }
}
