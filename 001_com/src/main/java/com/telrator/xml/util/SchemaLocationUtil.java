package com.telrator.xml.util;

import com.telrator.xml.XmlReporter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads schema location hints: namespace and location pairs separated by whitespace, as in
 * xsi:schemaLocation.
 */
public class SchemaLocationUtil {

  /** The locations by namespace; a pair that is not two URIs is reported and left out. */
  public static Map<URI, URI> toMap(String schemaLocation, XmlReporter reporter) {
    Map<URI, URI> map = new LinkedHashMap<URI, URI>();
    if (schemaLocation == null) {
      return map;
    }
    String[] tokens = schemaLocation.trim().split("\\s+");
    if (tokens.length == 1 && tokens[0].length() == 0) {
      return map;
    }
    if (tokens.length % 2 != 0 && reporter != null) {
      reporter.report("The schema location \"" + schemaLocation + "\" has a namespace without location.");
    }
    for (int i = 0; i + 1 < tokens.length; i += 2) {
      try {
        map.put(new URI(tokens[i]), new URI(tokens[i + 1]));
      } catch (URISyntaxException e) {
        if (reporter != null) {
          reporter.report("The schema location pair \"" + tokens[i] + " " + tokens[i + 1] + "\" is not valid: " + e.getMessage());
        }
      }
    }
    return map;
  }
}
