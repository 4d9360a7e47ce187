package com.telrator.data.types;

import com.telrator.data.DataTypeFactory;
import com.telrator.data.XmlDataType;

/**
 * The XML types of XML Schema itself.
 */
public class XsDataTypes
{
  /** xs:anyType: XML of any content. */
  public static final XmlDataType XSANYTYPE = DataTypeFactory.createXmlType("anyType");

  static
  {
    XSANYTYPE.setNamespace(XsdDataTypes.XSD_NAMESPACE);
    XSANYTYPE.setComponentType(1);
    XSANYTYPE.setReferenceType("anyType");
    DataTypeTracker.track(XSANYTYPE);
  }
}
