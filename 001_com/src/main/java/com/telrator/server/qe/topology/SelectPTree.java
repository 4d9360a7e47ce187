package com.telrator.server.qe.topology;

import com.telrator.cdms.services.parser.QueryExpression;

/**
 * The topology of a query that its caller already parsed and resolved: the query's parse tree,
 * handed to a SQL request so that it runs without parsing the text again.
 */
public class SelectPTree {
  private final QueryExpression query;

  public SelectPTree(QueryExpression query) {
    this.query = query;
  }

  public QueryExpression getQuery() {
    return query;
  }
}
