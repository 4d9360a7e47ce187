package com.telrator.xml.xs;

/**
 * Where a schema was found, and the location hints of the definition set it comes from.
 */
public class XsLocation {

  /** the absolute URI of the schema */
  public String absoluteLocation;
  /** whether the schema is a definition set of the repository */
  public boolean isCISResource;
  /** the namespace and location pairs of the definition set */
  public String externalSL;
  /** the location of the schema without namespace of the definition set */
  public String externalNNSL;
  /** the base URL against which the definition set's relative locations resolve */
  public String baseURL4SL;
}
