package com.telrator.common.model;

/**
 * The design model of a view: the query it stands for.
 */
public class Model {

  private String queryText;

  public Model(String queryText) {
    this.queryText = queryText;
  }

  public String getQueryText() {
    return queryText;
  }

  public void setQueryText(String queryText) {
    this.queryText = queryText;
  }
}
