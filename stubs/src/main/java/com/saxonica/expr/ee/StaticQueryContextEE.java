/*
 * Stand-in for the Saxon enterprise edition (com.saxonica), which no package registry serves.
 * It is the served Saxon-HE static query context over the given configuration.
 */
package com.saxonica.expr.ee;

import net.sf.saxon.Configuration;
import net.sf.saxon.query.StaticQueryContext;

public class StaticQueryContextEE extends StaticQueryContext {

  public StaticQueryContextEE(Configuration config) {
    super(config);
  }
}
