/*
 * Stand-in for the Saxon enterprise edition (com.saxonica), which no package registry serves.
 * It is the served Saxon-HE transformer factory over the given configuration.
 */
package com.saxonica.config;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;

public class EnterpriseTransformerFactory extends TransformerFactoryImpl {

  public EnterpriseTransformerFactory(Configuration config) {
    super(config);
  }
}
