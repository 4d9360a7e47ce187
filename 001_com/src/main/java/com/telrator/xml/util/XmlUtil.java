package com.telrator.xml.util;

import com.telrator.xml.SqlXmlUtil;

public class XmlUtil {

  /** The name with every character that may not stand in an NCName escaped as _xHHHH_. */
  public static String convertToXmlNCName(String name) {
    return SqlXmlUtil.sqlNameToXmlName(name, true, new char[0]);
  }
}
