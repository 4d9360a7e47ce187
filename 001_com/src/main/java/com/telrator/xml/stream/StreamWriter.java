/*
 * Serializes the events of AbstractXmlWriter as XML text on a Writer, or on an OutputStream
 * wrapped with the chosen encoding (UTF-8 by default). Each callback builds its markup, escapes
 * values through escape, and sends it through write, which records that output has begun. With
 * prettyPrint set, indent puts each start tag, comment and processing instruction on a new line at
 * two spaces per level. The written, lastText and hasChildren state keeps that indentation off the
 * first line, out of text content and out of elements holding only text.
 */
package com.telrator.xml.stream;

import com.telrator.xml.AbstractXmlWriter;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.events.XmlEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes XML text to a character stream, indented when prettyPrint is set.
 */
public class StreamWriter extends AbstractXmlWriter {

  private final Writer out;
  private final String encoding;
  private final boolean prettyPrint;
  private final String version;
  /**
   * True once anything has been written: the first tag gets no leading newline, and a later
   * startDocument writes no declaration.
   */
  private boolean written;
  /**
   * True right after text, CDATA or raw characters, so the next tag is not indented; whitespace
   * added there would change the element's text.
   */
  private boolean lastText;
  /** for each open element whether it has child elements */
  private final List<Boolean> hasChildren = new ArrayList<Boolean>();

  public StreamWriter(Writer out, String encoding, boolean prettyPrint) {
    this(out, encoding, prettyPrint, "1.0");
  }

  public StreamWriter(Writer out, String encoding, boolean prettyPrint, String version) {
    this.out = out;
    this.encoding = encoding;
    this.prettyPrint = prettyPrint;
    // A null version still yields a valid declaration of "1.0".
    this.version = version == null ? "1.0" : version;
  }

  public StreamWriter(OutputStream out, String encoding, boolean prettyPrint) throws XmlException {
    this(out, encoding, prettyPrint, "1.0");
  }

  public StreamWriter(OutputStream out, String encoding, boolean prettyPrint, String version) throws XmlException {
    // The same encoding name goes to the OutputStreamWriter and to the declaration, so the bytes
    // match what the declaration says; null becomes UTF-8 for both.
    this(writer(out, encoding), encoding == null ? "UTF-8" : encoding, prettyPrint, version);
  }

  private static Writer writer(OutputStream out, String encoding) throws XmlException {
    try {
      return new OutputStreamWriter(out, encoding == null ? "UTF-8" : encoding);
    } catch (UnsupportedEncodingException e) {
      // An unknown charset name becomes an XmlException carrying that name.
      throw new XmlException(1900016, new Object[] { encoding }, e);
    }
  }

  private void write(String s) throws XmlException {
    try {
      out.write(s);
      written = true;
    } catch (IOException e) {
      throw new XmlException(e);
    }
  }

  private void indent(int depth) throws XmlException {
    // Example with prettyPrint: depth 2 writes a newline and four spaces; nothing is added before
    // the first output or right after text.
    if (prettyPrint && written && !lastText) {
      StringBuilder sb = new StringBuilder("\n");
      for (int i = 0; i < depth; i++) {
        sb.append("  ");
      }
      write(sb.toString());
    }
  }

  private static String qname(String prefix, String localName) {
    return (prefix == null || prefix.length() == 0) ? localName : prefix + ":" + localName;
  }

  protected void startElement(XmlEvent e, boolean empty) throws XmlException {
    // The new tag is indented one level less than getDepth() reports at this point.
    int depth = getDepth() - 1;
    // Marks the enclosing element as having a child element, so its end tag goes on its own line.
    if (!hasChildren.isEmpty()) {
      hasChildren.set(hasChildren.size() - 1, Boolean.TRUE);
    }
    indent(depth);
    StringBuilder sb = new StringBuilder("<").append(qname(e.getPrefix(), e.getLocalName()));
    for (int i = 0; i < e.getNamespaceCount(); i++) {
      String p = e.getNamespacePrefix(i);
      // An empty prefix is the default namespace declaration, written as plain xmlns.
      sb.append(p.length() == 0 ? " xmlns" : " xmlns:" + p).append("=\"");
      escape(sb, e.getNamespaceURI(i), true);
      sb.append('"');
    }
    for (int i = 0; i < e.getAttributeCount(); i++) {
      sb.append(' ').append(qname(e.getAttributePrefix(i), e.getAttributeLocalName(i))).append("=\"");
      escape(sb, e.getAttributeValue(i), true);
      sb.append('"');
    }
    sb.append(empty ? "/>" : ">");
    write(sb.toString());
    lastText = false;
    // An element closed by "/>" has no end tag to come, so it pushes no entry.
    if (!empty) {
      hasChildren.add(Boolean.FALSE);
    }
  }

  protected void endElement(XmlEvent e) throws XmlException {
    boolean children = hasChildren.remove(hasChildren.size() - 1).booleanValue();
    // Only an element with child elements gets its end tag on a new line: in <a><b/></a>, <b/> is
    // indented under <a> and </a> starts a new line, while <a>x</a> stays on one line.
    if (children) {
      indent(getDepth() - 1);
    }
    write("</" + qname(e.getPrefix(), e.getLocalName()) + ">");
    lastText = false;
  }

  protected void text(int type, String text) throws XmlException {
    StringBuilder sb = new StringBuilder();
    switch (type) {
      case XmlReader.CDATA:
        // A "]]>" inside the text would end the section early, so it is split across two sections:
        // "a]]>b" becomes <![CDATA[a]]]]><![CDATA[>b]]>.
        sb.append("<![CDATA[").append(text.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
        lastText = true;
        break;
      case XmlReader.COMMENT:
        // A comment is indented at getDepth(), like a processing instruction, and does not count
        // as text for the next tag.
        indent(getDepth());
        sb.append("<!--").append(text).append("-->");
        lastText = false;
        break;
      case XmlReader.IGNORABLE_WHITESPACE:
        // With prettyPrint, the indentation replaces ignorable whitespace, so that whitespace is
        // dropped; otherwise it is copied as it is.
        if (prettyPrint) {
          return;
        }
        sb.append(text);
        break;
      default:
        // Plain CHARACTERS, and any other type, are escaped as element text.
        escape(sb, text, false);
        lastText = true;
        break;
    }
    write(sb.toString());
  }

  /** Writes the text as it is, without escaping. */
  public void writeRawCharacters(String text) throws XmlException {
    if (text != null) {
      write(text);
      lastText = true;
    }
  }

  protected void processingInstruction(String target, String data) throws XmlException {
    indent(getDepth());
    // Empty or null data leaves no space after the target, giving <?target?>.
    write("<?" + target + (data == null || data.length() == 0 ? "" : " " + data) + "?>");
    lastText = false;
  }

  /** The declaration is written only at the start of the output. */
  protected void startDocument(boolean declaration) throws XmlException {
    // A declaration is written only before any other output, so a document started on a stream
    // that already holds text gets none.
    if (declaration && !written) {
      write("<?xml version=\"" + version + "\"" + (encoding == null ? "" : " encoding=\"" + encoding + "\"") + "?>");
    }
  }

  protected void endDocument() throws XmlException {
    flush();
  }

  static void escape(StringBuilder sb, String s, boolean attribute) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        // In attribute values, quotes, newlines and tabs become character references, because the
        // value is delimited by double quotes and a parser turns raw newlines and tabs there into
        // spaces. In element text they stay literal. A carriage return is always a reference,
        // since parsers rewrite raw ones as line feeds.
        case '"': sb.append(attribute ? "&quot;" : "\""); break;
        case '\r': sb.append("&#13;"); break;
        case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
        case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
        default: sb.append(c);
      }
    }
  }

  /** The text written so far when the target is a StringWriter. */
  public String toString() {
    return out.toString();
  }

  public void flush() throws XmlException {
    try {
      out.flush();
    } catch (IOException e) {
      throw new XmlException(e);
    }
  }

  public void close() throws XmlException {
    try {
      out.close();
    } catch (IOException e) {
      throw new XmlException(e);
    }
  }
}
