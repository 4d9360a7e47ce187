package com.telrator.common.model;

/**
 * Makes the design model of a query.
 */
public class ModelConstructor {

  public static Model constructModel(String queryText, GridResolver resolver) {
    if (queryText == null) {
      throw new IllegalArgumentException("No query text");
    }
    return new Model(queryText);
  }
}
