package com.telrator.xml.util;

import com.telrator.data.TableCursor;

/**
 * Reads the rows of a table cursor as XML, with the header and row names of
 * CompositeXmlStreamReader2.
 */
public class CompositeXmlStreamReader extends CompositeXmlStreamReader2 {

  public CompositeXmlStreamReader(TableCursor cursor) {
    super(cursor);
  }
}
