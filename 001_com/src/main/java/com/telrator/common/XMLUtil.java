/*
 * Turns an XML document, read from a file or from a string, into nested Java objects. A List
 * element becomes an ArrayList and a Map element becomes a HashMap keyed by each child's name
 * attribute. A Value element becomes its trimmed text, converted according to its type attribute.
 * Loading starts at the first recognised root element and recurses through the list, map and value
 * loaders, skipping elements with other names and all non-element nodes. Every parser is built
 * with external entities, external DTD loading and XInclude turned off, as far as the parser
 * supports these settings.
 */
package com.telrator.common;

import com.telrator.common.logging.Logger;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Utilities for reading XML config files.
 */
public class XMLUtil {
  static Logger logger = Logger.getLogger("XMLUtil");

  private static final String VALUE_NODE_NAME = "Value";
  private static final String LIST_NODE_NAME = "List";
  private static final String MAP_NODE_NAME = "Map";
  private static final String NAME_ATTR_NAME = "name";
  private static final String TYPE_ATTR_NAME = "type";

  public XMLUtil() {
  }

  /**
   * Load the specified config file.
   * 
   * @param filepath Path to XML 
   * @return Loaded List, Map or value, or null.
   */
  public static Object loadXMLConfigFile(String filepath) {
    Object result = null;

    // Any exception ends the load with null and nothing logged. This includes a missing file,
    // malformed XML, or a NumberFormatException from a typed Value.
    try {
      Document dom = null;
      File file;

      file = new File(filepath);

      DocumentBuilder builder = newDocumentBuilder();
      dom = builder.parse(file);
      result = loadXMLConfigDocument(dom);
    }
    catch (Exception ex) {
      return null;
    }

    return result;
  }

  /**
   * Load the content of a buffer as XML.
   * 
   * @param buffer XML to be loaded.
   * @return Loaded List, Map or value, or null.
   */
  public static Object loadXMLConfigString(String buffer) {
    Object result = null;

    try {
      Reader reader = new StringReader(buffer);
      InputSource inputSource = new InputSource(reader);
      Document dom = null;

      DocumentBuilder builder = newDocumentBuilder();
      dom = builder.parse(inputSource);
      result = loadXMLConfigDocument(dom);
    }
    catch (Exception ex) {
      // Unlike the file loader, the stack trace is printed here, and the method then returns null.
      ex.printStackTrace(System.err);
    }

    return result;
  }

  private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Do not resolve external entities or load external DTDs
    setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
    setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
    setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setXIncludeAware(false);
    return factory.newDocumentBuilder();
  }

  /**
   * setFeature throws ParserConfigurationException for a feature the parser does not know. The
   * feature is skipped so that such parsers can still be used.
   */
  private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
    try {
      factory.setFeature(feature, value);
    }
    catch (ParserConfigurationException ex) {
      // feature not supported by this parser
    }
  }

  private static Object loadXMLConfigDocument(Document dom) {
    Object result = null;

    NodeList kids = dom.getChildNodes();
    if ((kids == null) || (kids.getLength() <= 0)) {
      return result;
    }
    // nn is declared outside the loop so that, after the loop, it shows whether a break happened.
    int nn;
    for (nn = 0; nn < kids.getLength(); ++nn) {
      Node root = kids.item(nn);
      // The loop skips non-element children of the document, such as comments and processing
      // instructions. A root element with any other name gives null and the debug message below.
      if (root.getNodeType() == Node.ELEMENT_NODE) {
        // We only support root elements for now, and only one.
        if (LIST_NODE_NAME.equals(root.getNodeName())) {
          result = loadXMLConfigList(root);
          break;

        }
        else if (MAP_NODE_NAME.equals(root.getNodeName())) {
          result = loadXMLConfigMap(root);
          break;

        }
        else if (VALUE_NODE_NAME.equals(root.getNodeName())) {
          result = loadXMLConfigValue(root);
          break;
        }
      }
    }
    if (nn == kids.getLength()) {
      logger.debug("Didn't find valid root node in document.");
    }

    return result;
  }

  private static Object loadXMLConfigValue(Node node) {
    Object result = null;
    String kidString;
    String type;
    NodeList kids = node.getChildNodes();
    if ((kids == null) || (kids.getLength() <= 0)) {
      return result;
    }
    for (int nn = 0; nn < kids.getLength(); ++nn) {
      Node kid = kids.item(nn);
      // Only the first text node counts. If it is whitespace only, the result is null even when
      // later text exists: in <Value>\n<!--c-->5</Value> the first text trims to empty. CDATA
      // nodes are a different node type and are never read.
      if (kid.getNodeType() == Node.TEXT_NODE) {
        kidString = kid.getNodeValue();
        if (kidString == null) {
          return result;
        }
        kidString = kidString.trim();
        if (kidString.length() <= 0) {
          return result;
        }
        result = kidString;
        // With type="Integer" and text " 42 ", the trimmed "42" becomes Integer 42. An
        // unrecognised type makes the converter return null, so the value is dropped.
        type = getAttrValue(node, TYPE_ATTR_NAME);
        if (type != null) {
          result = convertXMLConfigValue(kidString, type);
        }
        // Bail after the first text node.
        break;
      }
    }

    return result;
  }

  private static Object convertXMLConfigValue(String value, String type) {
    Object result = null;

    if ("String".equals(type)) {
      result = value;
    }
    else if ("Integer".equals(type)) {
      // Text that cannot be parsed throws NumberFormatException, which is not caught here. It
      // propagates up to the public loader.
      result = Integer.valueOf(value);
    }
    else if ("Long".equals(type)) {
      result = Long.valueOf(value);
    }
    else if ("Float".equals(type)) {
      result = Float.valueOf(value);
    }
    else if ("Double".equals(type)) {
      result = Double.valueOf(value);
    }
    else if ("BigDecimal".equals(type)) {
      result = new BigDecimal(value);
    }
    else if ("Boolean".equals(type)) {
      // Only "t", "true" or "1", in any letter case, give true. Any other text, such as "yes",
      // gives false.
      value = value.toLowerCase();
      result = new Boolean(("t".equals(value)) || ("true".equals(value)) || ("1".equals(value)));
    }

    return result;
  }

  private static Map loadXMLConfigMap(Node node) {
    HashMap result = new HashMap();
    Object kidObject;
    String key;
    NodeList kids = node.getChildNodes();

    if ((kids == null) || (kids.getLength() <= 0)) {
      return result;
    }
    kidObject = null;
    for (int nn = 0; nn < kids.getLength(); ++nn) {
      Node kid = kids.item(nn);
      // Reset for each child so that a skipped node cannot reuse the previous child's object.
      kidObject = null;
      if (kid.getNodeType() == Node.ELEMENT_NODE) {
        if (LIST_NODE_NAME.equals(kid.getNodeName())) {
          kidObject = loadXMLConfigList(kid);
        }
        else if (MAP_NODE_NAME.equals(kid.getNodeName())) {
          kidObject = loadXMLConfigMap(kid);
        }
        else if (VALUE_NODE_NAME.equals(kid.getNodeName())) {
          kidObject = loadXMLConfigValue(kid);
        }

        // A Value that produced null is dropped. An empty List or Map is still stored, because
        // those loaders return empty collections rather than null.
        if (kidObject != null) {
          key = getAttrValue(kid, NAME_ATTR_NAME);
          if (key != null) {
            // When two children share a name, the later one replaces the earlier one.
            result.put(key, kidObject);
          }
          else if (logger.isDebug()) {
            logger.debug("Ignoring un-named attribute in Map: " + kidObject);
          }
        }

      }
    }

    return result;
  }

  private static List loadXMLConfigList(Node node) {
    ArrayList result = new ArrayList();
    Object kidObject;
    NodeList kids = node.getChildNodes();

    if ((kids == null) || (kids.getLength() <= 0)) {
      return result;
    }
    kidObject = null;
    for (int nn = 0; nn < kids.getLength(); ++nn) {
      Node kid = kids.item(nn);
      kidObject = null;
      if (kid.getNodeType() == Node.ELEMENT_NODE) {
        if (LIST_NODE_NAME.equals(kid.getNodeName())) {
          kidObject = loadXMLConfigList(kid);
        }
        else if (MAP_NODE_NAME.equals(kid.getNodeName())) {
          kidObject = loadXMLConfigMap(kid);
        }
        else if (VALUE_NODE_NAME.equals(kid.getNodeName())) {
          kidObject = loadXMLConfigValue(kid);
        }

        if (kidObject != null) {
          // Entries keep document order, and null Values are left out.
          result.add(kidObject);
        }
      }
    }

    return result;
  }

  private static String getAttrValue(Node node, String attrName) {
    String result = null;
    if (node != null) {
      NamedNodeMap attrs = node.getAttributes();
      if (attrs != null) {
        Node attr = attrs.getNamedItem(attrName);
        if (attr != null) {
          result = attr.getNodeValue();
          // The value is trimmed, so name=" a " gives the key "a".
          if (result != null)
            result = result.trim();
        }
      }
    }
    return result;
  }
}
