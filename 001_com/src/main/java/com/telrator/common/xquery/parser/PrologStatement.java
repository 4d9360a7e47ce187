package com.telrator.common.xquery.parser;

/**
 * One statement of an XQuery prolog (a version, module, namespace, variable, function, option or
 * import declaration), as written, without its closing semicolon.
 */
public class PrologStatement {

  private final String text;

  public PrologStatement(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  @Override
  public String toString() {
    return text + ";";
  }
}
