/*
 * Turns an OldTransformModel into XML text and back, using DOM to build and parse and an identity
 * Transformer to print. encode writes the root element with up to two signature elements, one link
 * element per link, and the XSLT. decode reads the same elements in any order. A model that encode
 * writes, decode reads back: absent signatures or XSLT are simply omitted, and link order is kept.
 */
package com.telrator.common.oldtransform;

import com.telrator.common.repository.Path;
import com.telrator.data.RecordDataType;
import com.telrator.data.coder.Base64Coder;
import com.telrator.data.coder.BinaryDataTypeCoder;

import java.io.StringReader;
import java.io.StringWriter;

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
import org.xml.sax.InputSource;

/**
 * Stores an OldTransformModel as XML text:
 * &lt;transformModel&gt; with &lt;inputSignature&gt; and &lt;outputSignature&gt; (the data
 * types in their binary form, base64), &lt;link source=".." target=".."/&gt; elements and
 * &lt;xslt&gt;.
 */
public class OldTransformModelCoder {

  /**
   * Element names shared by encode and decode; renaming one breaks reading text written before.
   */
  private static final String E_MODEL = "transformModel";
  private static final String E_INPUT = "inputSignature";
  private static final String E_OUTPUT = "outputSignature";
  private static final String E_LINK = "link";
  private static final String E_XSLT = "xslt";

  public static String encode(OldTransformModel model) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = doc.createElement(E_MODEL);
    doc.appendChild(root);
    // A null signature writes no element, so decode never calls setInputSignature for it.
    if (model.getInputSignature() != null) {
      appendText(doc, root, E_INPUT, Base64Coder.encode(BinaryDataTypeCoder.encode(model.getInputSignature())));
    }
    if (model.getOutputSignature() != null) {
      appendText(doc, root, E_OUTPUT, Base64Coder.encode(BinaryDataTypeCoder.encode(model.getOutputSignature())));
    }
    // Links are written in the model's order, and decode adds them back in document order.
    for (OldTransformModel.Link link : model.getLinks()) {
      Element e = doc.createElement(E_LINK);
      e.setAttribute("source", link.getSourcePath().toString());
      e.setAttribute("target", link.getTargetPath().toString());
      root.appendChild(e);
    }
    // The XSLT goes in as a text node, so the serializer escapes its markup and decode's
    // getTextContent returns it unescaped.
    if (model.getXslt() != null) {
      appendText(doc, root, E_XSLT, model.getXslt());
    }
    // A Transformer with no stylesheet copies the DOM unchanged. Omitting the declaration makes
    // the text start at the root element.
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter sw = new StringWriter();
    t.transform(new DOMSource(doc), new StreamResult(sw));
    return sw.toString();
  }

  private static void appendText(Document doc, Element parent, String name, String text) {
    Element e = doc.createElement(name);
    e.appendChild(doc.createTextNode(text));
    parent.appendChild(e);
  }

  /** The model stored in the text; null for null or empty text. */
  public static OldTransformModel decode(String text) throws Exception {
    // Whitespace-only text counts as empty as well.
    if (text == null || text.trim().length() == 0) {
      return null;
    }
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(text)));
    Element root = doc.getDocumentElement();
    if (!E_MODEL.equals(root.getTagName())) {
      throw new IllegalArgumentException("Not a transform model: <" + root.getTagName() + ">");
    }
    OldTransformModel model = new OldTransformModel();
    NodeList children = root.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node n = children.item(i);
      // Whitespace text and comments between the elements are skipped.
      if (!(n instanceof Element)) {
        continue;
      }
      Element e = (Element) n;
      String name = e.getTagName();
      // Signature text is trimmed before base64 decoding, so indentation around it is harmless. A
      // repeated element overwrites the earlier one.
      if (E_INPUT.equals(name)) {
        model.setInputSignature((RecordDataType) BinaryDataTypeCoder.decode(Base64Coder.decode(e.getTextContent().trim())));
      } else if (E_OUTPUT.equals(name)) {
        model.setOutputSignature((RecordDataType) BinaryDataTypeCoder.decode(Base64Coder.decode(e.getTextContent().trim())));
      } else if (E_LINK.equals(name)) {
        model.addLink(new Path(e.getAttribute("source")), new Path(e.getAttribute("target")));
      } else if (E_XSLT.equals(name)) {
        // The XSLT is not trimmed and its whitespace is kept as written. Unknown element names
        // fall through and are ignored.
        model.setXslt(e.getTextContent());
      }
    }
    return model;
  }
}
