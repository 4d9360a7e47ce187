package com.telrator.data.internal;

import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.Value;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.dom.DomUtils;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An XML value (269). It holds its content as text, a DOM node, a list of nodes or a reader
 * still to be read; each form is made from the text when asked for. A reader is read once, into
 * text, by makeDurable or the first use that needs the text.
 */
public class XmlValue extends AbstractValue
{
  private String text;
  private Node node;
  private NodeList nodes;
  private XmlReader reader;

  public XmlValue(DataType dataType)
  {
    super(dataType);
  }

  public boolean isNull() { return text == null && node == null && nodes == null && reader == null; }

  public void setNull()
  {
    text = null;
    node = null;
    nodes = null;
    reader = null;
  }

  public boolean isDurable() { return reader == null; }

  /** Reads a reader that the value holds into text. */
  public void makeDurable()
  {
    if (reader == null)
      return;
    StringWriter sw = new StringWriter();
    try
    {
      StreamWriter writer = new StreamWriter(sw, "UTF-8", false);
      while (reader.next())
        if (reader.getEventType() != XmlReader.START_DOCUMENT && reader.getEventType() != XmlReader.END_DOCUMENT)
          writer.writeEvent(reader);
      writer.flush();
    }
    catch (XmlException e)
    {
      throw new DataRuntimeException(e, 1900015, e.getMessage());
    }
    reader = null;
    text = sw.toString();
  }

  private String content()
  {
    makeDurable();
    if (text != null)
      return text;
    try
    {
      if (node != null)
        return DomUtils.toString(node);
      if (nodes != null)
      {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nodes.getLength(); i++)
          sb.append(DomUtils.toString(nodes.item(i)));
        return sb.toString();
      }
    }
    catch (XmlException e)
    {
      throw new DataRuntimeException(e, 1900015, e.getMessage());
    }
    return null;
  }

  public void setString(String value)
  {
    setNull();
    text = value;
  }

  public XmlReader getXmlReader()
  {
    String s = content();
    if (s == null)
      return null;
    try
    {
      return new StreamReader(null, "UTF-8", new StringReader(s));
    }
    catch (XmlException e)
    {
      throw new DataRuntimeException(e, 1900015, e.getMessage());
    }
  }

  /** Holds the reader, to be read when the content is first needed. */
  public void setXmlReader(XmlReader reader)
  {
    setNull();
    this.reader = reader;
  }

  /**
   * The content as a DOM node: the node it holds or the document parsed from its text. An element
   * that it holds outside any document (as the XML functions build them) is first made the root
   * of a document of its own, as XPath and XSLT read it.
   */
  public Node getNode()
  {
    if (node instanceof Element && node.getParentNode() == null)
    {
      Document doc = DomUtils.newDocument();
      node = doc.appendChild(doc.importNode(node, true));
    }
    if (node != null)
      return node;
    if (nodes != null && nodes.getLength() == 1)
      return nodes.item(0);
    String s = content();
    if (s == null)
      return null;
    try
    {
      return DomUtils.parse(s, true, false, null);
    }
    catch (XmlException e)
    {
      throw new DataRuntimeException(e, 1900015, e.getMessage());
    }
  }

  public void setNode(Node node)
  {
    setNull();
    this.node = node;
  }

  /** The nodes of the content; text with several top-level elements gives one node each. */
  public NodeList getNodeList()
  {
    if (nodes != null)
      return nodes;
    if (node != null)
      return list(node instanceof Document ? ((Document) node).getDocumentElement() : node);
    String s = content();
    if (s == null)
      return null;
    try
    {
      Document doc = DomUtils.parse("<nodes>" + stripDeclaration(s) + "</nodes>", true, false, null);
      return doc.getDocumentElement().getChildNodes();
    }
    catch (XmlException e)
    {
      throw new DataRuntimeException(e, 1900015, e.getMessage());
    }
  }

  private static String stripDeclaration(String s)
  {
    String t = s.trim();
    if (t.startsWith("<?xml"))
      t = t.substring(t.indexOf("?>") + 2);
    return t;
  }

  private static NodeList list(Node n)
  {
    final List<Node> l = new ArrayList<Node>();
    l.add(n);
    return new NodeList()
    {
      public Node item(int index) { return index < l.size() ? l.get(index) : null; }
      public int getLength() { return l.size(); }
    };
  }

  public void setNodeList(NodeList nodes)
  {
    setNull();
    this.nodes = nodes;
  }

  public Source getTrAXSource()
  {
    if (node != null)
      return new DOMSource(node);
    String s = content();
    return s == null ? null : new StreamSource(new StringReader(s));
  }

  /** Takes the content of the source: a DOM node as it is, anything else as text. */
  public void setTrAXSource(Source source)
  {
    if (source == null)
    {
      setNull();
      return;
    }
    if (source instanceof DOMSource)
    {
      setNode(((DOMSource) source).getNode());
      return;
    }
    try
    {
      StringWriter sw = new StringWriter();
      TransformerFactory.newInstance().newTransformer().transform(source, new StreamResult(sw));
      setString(sw.toString());
    }
    catch (TransformerException e)
    {
      throw new DataRuntimeException(e, 1900015, e.getMessage());
    }
  }

  public InputSource getInputSource()
  {
    String s = content();
    return s == null ? null : new InputSource(new StringReader(s));
  }

  public void copyFrom(Value value)
  {
    if (value == null || value.isNull())
      setNull();
    else if (value instanceof XmlValue)
    {
      XmlValue other = (XmlValue) value;
      other.makeDurable();
      setNull();
      text = other.text;
      node = other.node;
      nodes = other.nodes;
    }
    else
      setString(value.toFullString());
  }

  public int sizeOf()
  {
    makeDurable();
    return super.sizeOf() + 4 * MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize")
      + MemorySizeInfo.getMemorySizeOfString(text);
  }

  public String toString()
  {
    return isNull() ? super.toString() : content();
  }
}
