package com.telrator.cdms.function.xml;

/**
 * The metadata of the XML functions, one entry per function class in the form that
 * FunctionConstants describes; their category is "Xml".
 */
public interface XmlMetadata {
  String[] XML_METADATA = {
      "XPathFunction XPATH 2 -1 XML -",
      "XsltFunction XSLT 2 2 VARCHAR -",
      "XmlConcatFunction XMLCONCAT 1 -1 XML -",
      "XmlElementFunction XMLELEMENT 1 -1 XML -",
      "XmlAttributesFunction XMLATTRIBUTES 1 -1 XML -",
      "XmlTextFunction XMLTEXT 1 1 XML -",
      "XmlForestFunction XMLFOREST 1 -1 XML -",
      "XmlQueryFunction XMLQUERY 1 -1 VARCHAR -",
      "XmlDocumentFunction XMLDOCUMENT 1 1 VARCHAR -",
      "XmlNamespacesFunction XMLNAMESPACES 1 -1 XML -",
      "XmlCommentFunction XMLCOMMENT 1 1 XML -",
      "XmlPiFunction XMLPI 1 2 XML -"
  };
}
