/*
 * Stand-in for the Saxon enterprise edition (com.saxonica), which no package registry serves.
 * A call of a reflexive Java extension function; the served Saxon-HE never builds one.
 */
package com.saxonica.expr;

import net.sf.saxon.expr.FunctionCall;

public abstract class JavaExtensionFunctionCall extends FunctionCall {

  public abstract Class<?> getTargetClass();
}
