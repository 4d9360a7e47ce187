package com.telrator.common.oldtransform;

import javax.xml.namespace.QName;

/**
 * Constants of the transforms of the first (XSLT) kind.
 */
public interface OldTransformConstants {

  /** The element that holds the rows of a transform result (as written by TableCursor2Sax). */
  QName Q_E_RESULTS = new QName("results");

  /** One row of a transform result. */
  QName Q_E_RESULT = new QName("result");
}
