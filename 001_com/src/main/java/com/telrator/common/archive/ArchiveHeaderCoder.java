/*
 * Turns a header map into a small XML document and back, working on the current entry of an
 * archive stream without closing it. encodeHeader builds a DOM tree with one entry element per
 * non-null value, typed by the value's class, and writes it indented in UTF-8. decodeHeader parses
 * that tree and rebuilds each value from its type attribute, so everything but booleans comes back
 * as strings or collections of strings.
 */
package com.telrator.common.archive;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes and reads the header of an archive (its contents.xml entry): one &lt;entry name=".."
 * type=".."&gt; per setting, of type string, boolean, list or set (lists and sets hold
 * &lt;item&gt; elements).
 */
public class ArchiveHeaderCoder {

  private static final String E_HEADER = "archiveHeader";
  private static final String E_ENTRY = "entry";
  private static final String E_ITEM = "item";

  /**
   * Writes the header into the current entry of the archive; the archive stays open. A header
   * without archiveVersion is written with the current format version.
   */
  public static void encodeHeader(OutputStream out, Map header) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = doc.createElement(E_HEADER);
    doc.appendChild(root);
    // Added before the loop, so it is the first entry in the document; a header with its own
    // archiveVersion has it written by the loop instead.
    if (header.get("archiveVersion") == null) {
      Element version = doc.createElement(E_ENTRY);
      version.setAttribute("name", "archiveVersion");
      version.setAttribute("type", "string");
      version.setTextContent(ArchiveConstants.VALUE_HEADER_VERSION);
      root.appendChild(version);
    }
    for (Object o : header.entrySet()) {
      Map.Entry e = (Map.Entry) o;
      Object value = e.getValue();
      // Null values are dropped, so after decoding the key is absent rather than mapped to null.
      if (value == null) {
        continue;
      }
      Element entry = doc.createElement(E_ENTRY);
      entry.setAttribute("name", String.valueOf(e.getKey()));
      if (value instanceof Collection) {
        // Any Collection that is not a List is typed set, and each item is written with
        // String.valueOf.
        entry.setAttribute("type", value instanceof List ? "list" : "set");
        for (Object item : (Collection) value) {
          Element i = doc.createElement(E_ITEM);
          i.setTextContent(String.valueOf(item));
          entry.appendChild(i);
        }
      } else {
        entry.setAttribute("type", value instanceof Boolean ? "boolean" : "string");
        entry.setTextContent(String.valueOf(value));
      }
      root.appendChild(entry);
    }
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    // The wrapper keeps the transformer from closing the archive stream.
    t.transform(new DOMSource(doc), new StreamResult(new UnclosableOutputStream(out)));
  }

  /** Reads the header from the current entry of the archive; the archive stays open. */
  public static Map decodeHeader(InputStream in) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // These settings stop the parser from fetching external entities, DTDs and XIncludes named in
    // the header.
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    dbf.setXIncludeAware(false);
    dbf.setExpandEntityReferences(false);
    Document doc = dbf.newDocumentBuilder().parse(new UnclosableInputStream(in));
    Map<String, Object> header = new HashMap<String, Object>();
    // Entries are found at any depth in document order; a repeated name keeps the value of the
    // last one.
    NodeList entries = doc.getDocumentElement().getElementsByTagName(E_ENTRY);
    for (int i = 0; i < entries.getLength(); i++) {
      Element e = (Element) entries.item(i);
      String type = e.getAttribute("type");
      Object value;
      // A missing type attribute reads as an empty string and falls to the string case.
      if ("list".equals(type) || "set".equals(type)) {
        List<String> items = new ArrayList<String>();
        NodeList children = e.getChildNodes();
        for (int j = 0; j < children.getLength(); j++) {
          Node n = children.item(j);
          if (n instanceof Element && E_ITEM.equals(((Element) n).getTagName())) {
            items.add(n.getTextContent());
          }
        }
        // A set keeps the item order but loses repeated items.
        value = "set".equals(type) ? new LinkedHashSet<String>(items) : items;
      } else if ("boolean".equals(type)) {
        // Only text equal to true, ignoring case, gives TRUE; anything else, including empty text,
        // gives FALSE.
        value = Boolean.valueOf(e.getTextContent().trim());
      } else {
        value = e.getTextContent();
      }
      header.put(e.getAttribute("name"), value);
    }
    return header;
  }

  private static class UnclosableOutputStream extends java.io.FilterOutputStream {
    UnclosableOutputStream(OutputStream out) {
      super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws java.io.IOException {
      out.write(b, off, len);
    }

    @Override
    public void close() throws java.io.IOException {
      flush();
    }
  }
}
