package com.telrator.common.definition;

import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.XmlDataType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Finds the data types of the definitions of an XML schema or WSDL definition set: a definition
 * of subtype -3907 names a global type, one of -3908 a global element, of one of the schemas in
 * the set's sources. The type refers to that component of the set, and so does the one element of
 * its schema data type.
 */
public class DefinitionTypeResolver {

  private static final String XSD = "http://www.w3.org/2001/XMLSchema";

  private final List<DefinitionSetSource> sources;
  private final Path defSetPath;
  private List<Element> schemas;

  public DefinitionTypeResolver(List<DefinitionSetSource> sources, Path defSetPath, short defSetSubType) {
    this.sources = sources == null ? new ArrayList<DefinitionSetSource>() : sources;
    this.defSetPath = defSetPath;
  }

  /** The type of the named component, or null when no schema of the set declares it. */
  public DataType convertDefinitionType(QName name, short subtype) throws Exception {
    boolean isType = subtype == -3907;
    for (Element schema : getSchemas()) {
      String tns = schema.getAttribute("targetNamespace");
      if (!tns.equals(name.getNamespaceURI())) {
        continue;
      }
      NodeList children = schema.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
        Node n = children.item(i);
        if (!(n instanceof Element) || !XSD.equals(n.getNamespaceURI())) {
          continue;
        }
        String kind = n.getLocalName();
        boolean match = isType ? ("complexType".equals(kind) || "simpleType".equals(kind)) : "element".equals(kind);
        if (match && name.getLocalPart().equals(((Element) n).getAttribute("name"))) {
          XmlDataType ref = DataTypeFactory.createXmlType(name.getLocalPart(), defSetPath.toString(), isType ? 1 : 0, name.toString());
          ref.setNamespace(name.getNamespaceURI());
          ref.setComponentName(name);
          // its schema data type holds the component bound by reference: a WSDL built over the type
          // finds the set there
          RecordDataType content = DataTypeFactory.createTreeDataType(null);
          content.addElement(name.getLocalPart(), name.toString(), ref, (byte) 1);
          XmlDataType type = DataTypeFactory.createXmlType(name.getLocalPart(), ref);
          type.setSchemaDataType(content);
          return type;
        }
      }
    }
    return null;
  }

  /** The schema elements of the sources, parsed once; those of a WSDL are found inside it. */
  private synchronized List<Element> getSchemas() throws Exception {
    if (schemas == null) {
      List<Element> found = new ArrayList<Element>();
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      f.setNamespaceAware(true);
      for (DefinitionSetSource source : sources) {
        if (source.getSourceText() == null) {
          continue;
        }
        Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(source.getSourceText())));
        NodeList list = doc.getElementsByTagNameNS(XSD, "schema");
        for (int i = 0; i < list.getLength(); i++) {
          found.add((Element) list.item(i));
        }
      }
      schemas = found;
    }
    return schemas;
  }
}
