/*
 * Declares the qualified name of anyType in the 2001 XML Schema namespace.
 */
package com.telrator.xml.xs;

import javax.xml.namespace.QName;

public interface XsConstants {

  QName Q_ST_ANY_TYPE_2001 = new QName("http://www.w3.org/2001/XMLSchema", "anyType");
}
