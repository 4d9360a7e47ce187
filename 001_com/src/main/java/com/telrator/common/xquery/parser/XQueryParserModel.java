package com.telrator.common.xquery.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * An XQuery module split into its prolog statements and its body.
 */
public class XQueryParserModel {

  private final List<PrologStatement> prologStatements = new ArrayList<PrologStatement>();
  private Body body = new Body("");

  public List<PrologStatement> getPrologStatements() {
    return prologStatements;
  }

  public Body getBody() {
    return body;
  }

  void setBody(Body body) {
    this.body = body;
  }

  /** Leaves the prolog alone. */
  public void clearBody() {
    body = new Body("");
  }

  /** The module as text: each prolog statement on a line of its own, then the body. */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (PrologStatement statement : prologStatements) {
      sb.append(statement).append("\n");
    }
    return sb.append(body.getText()).toString();
  }

  /** The query body of a main module; empty in a library module. */
  public static class Body {
    private final String text;

    Body(String text) {
      this.text = text;
    }

    public String getText() {
      return text;
    }
  }
}
