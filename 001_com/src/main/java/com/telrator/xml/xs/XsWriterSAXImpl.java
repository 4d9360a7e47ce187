/*
 * Writes a schema by copying its document into a new one and serialising the copy. Only the
 * import, include and redefine elements that the XsSchema still lists are kept, optionally without
 * their schemaLocation. The shorter overloads fill in defaults for the five-argument one.
 */
package com.telrator.xml.xs;

import com.telrator.xml.XmlException;
import com.telrator.xml.dom.DomUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a schema from its document, with the references as the schema now holds them.
 */
public class XsWriterSAXImpl implements XsWriter {

  public String writeSchema(XsSchema schema) throws XmlException {
    return writeSchema(schema, true, false, false, null);
  }

  public String writeSchema(XsSchema schema, boolean writeReferences, boolean prettyPrint, String wsdlNamespaceURI)
    throws XmlException {
    return writeSchema(schema, writeReferences, prettyPrint, false, wsdlNamespaceURI);
  }

  public String writeSchema(XsSchema schema, boolean writeReferences, boolean prettyPrint, boolean declaration,
                            String wsdlNamespaceURI) throws XmlException {
    Document copy = DomUtils.newDocument();
    // A shallow import copies the root with its attributes but no children, so the loop below
    // decides which children go in.
    Element root = (Element) copy.importNode(schema.getDocument().getDocumentElement(), false);
    copy.appendChild(root);
    for (Node n = schema.getDocument().getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && XsSchema.NS_XS.equals(n.getNamespaceURI())
          && ("import".equals(n.getLocalName()) || "include".equals(n.getLocalName())
              || "redefine".equals(n.getLocalName()))) {
        // An element taken out of the schema's reference lists is skipped, which is how a removed
        // import disappears from the output.
        if (!schema.holds((Element) n)) {
          continue;
        }
        Element ref = (Element) copy.importNode(n, true);
        if (!writeReferences) {
          ref.removeAttribute("schemaLocation");
        }
        root.appendChild(ref);
      } else {
        root.appendChild(copy.importNode(n, true));
      }
    }
    String text = DomUtils.toString(copy, prettyPrint);
    return declaration ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text : text;
  }
}
