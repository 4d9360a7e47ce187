package com.telrator.xml.xs;

import com.telrator.xml.XmlException;

import java.net.URI;

/**
 * Finds the schema of a namespace, at a location if one is given.
 */
public interface XsResolver {

  /** The schema, null when it cannot be found. */
  XsSchema resolveSchema(String namespace, URI location) throws XmlException;
}
