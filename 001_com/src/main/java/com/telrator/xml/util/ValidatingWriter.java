/*
 * Sits between a producer and a writer: each element and text event is built as an XmlEvent, given
 * to a Xerces ValidatorHandler as SAX calls through validate(), and then written to the wrapped
 * writer. The validator gets a start-document event lazily, before the first checked event, and
 * gets an end-document only if that happened. Processing instructions and document starts go to
 * the writer unchecked, and after detach() every event does.
 */
package com.telrator.xml.util;

import com.telrator.xml.AbstractXmlWriter;
import com.telrator.xml.DefaultErrorHandler;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.events.XmlEvent;

import javax.xml.validation.ValidatorHandler;

import org.apache.xerces.jaxp.validation.XMLSchemaFactory;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Checks what is written against the schemas of a grammar pool before it passes it on to the
 * writer. An invalid event fails with an XmlException caused by a SAXParseException.
 */
public class ValidatingWriter extends AbstractXmlWriter {

  private final XmlWriter writer;
  /**
   * Not final because detach() sets it to null; every check tests it first.
   */
  private ValidatorHandler validator;
  /**
   * True once the synthetic start-document has reached the validator; endDocument() relies on it
   * so the validator never sees an end without a start.
   */
  private boolean started;

  public ValidatingWriter(XmlWriter writer, SymbolTable symbolTable, XMLGrammarPool grammarPool) throws XmlException {
    this.writer = writer;
    this.validator = newValidator(grammarPool);
  }

  /** Stops checking; what follows passes on unchecked. */
  public void detach() {
    validator = null;
  }

  public static ValidatorHandler newValidator(XMLGrammarPool grammarPool) throws XmlException {
    try {
      // The schemas come from the grammar pool, so what can be validated depends on the grammars
      // loaded into it.
      ValidatorHandler v = new XMLSchemaFactory().newSchema(grammarPool).newValidatorHandler();
      v.setErrorHandler(new DefaultErrorHandler());
      return v;
    } catch (SAXException e) {
      throw new XmlException(e);
    }
  }

  /** Hands the event to the validator as SAX. */
  public static void validate(ValidatorHandler v, XmlEvent e) throws XmlException {
    try {
      switch (e.getType()) {
        case XmlReader.START_DOCUMENT:
          v.startDocument();
          break;
        case XmlReader.END_DOCUMENT:
          v.endDocument();
          break;
        case XmlReader.START_ELEMENT: {
          // Prefix mappings go before startElement so the validator can resolve prefixed names in
          // the element and its attributes.
          for (int i = 0; i < e.getNamespaceCount(); i++) {
            v.startPrefixMapping(e.getNamespacePrefix(i), e.getNamespaceURI(i));
          }
          AttributesImpl attrs = new AttributesImpl();
          for (int i = 0; i < e.getAttributeCount(); i++) {
            String p = e.getAttributePrefix(i);
            String local = e.getAttributeLocalName(i);
            // SAX takes an empty string, not null, for no namespace, and the qualified name is the
            // local name when there is no prefix; for example, prefix "x" and local name "id" give
            // "x:id".
            attrs.addAttribute(e.getAttributeNamespace(i) == null ? "" : e.getAttributeNamespace(i), local,
                               p == null || p.length() == 0 ? local : p + ":" + local, "CDATA", e.getAttributeValue(i));
          }
          v.startElement(uri(e), e.getLocalName(), qname(e), attrs);
          break;
        }
        case XmlReader.END_ELEMENT:
          v.endElement(uri(e), e.getLocalName(), qname(e));
          break;
        case XmlReader.CHARACTERS:
        case XmlReader.CDATA:
          // CDATA sections count as plain characters for validation.
          v.characters(e.getText().toCharArray(), 0, e.getText().length());
          break;
        case XmlReader.IGNORABLE_WHITESPACE:
          v.ignorableWhitespace(e.getText().toCharArray(), 0, e.getText().length());
          break;
        default:
          break;
      }
    } catch (SAXException ex) {
      throw new XmlException(ex);
    }
  }

  private static String uri(XmlEvent e) {
    return e.getNamespaceURI() == null ? "" : e.getNamespaceURI();
  }

  private static String qname(XmlEvent e) {
    return e.getPrefix() == null || e.getPrefix().length() == 0 ? e.getLocalName() : e.getPrefix() + ":" + e.getLocalName();
  }

  private void check(XmlEvent e) throws XmlException {
    if (validator != null) {
      if (!started) {
        started = true;
        validate(validator, XmlEvent.startDocument(null));
      }
      validate(validator, e);
    }
  }

  protected void startElement(XmlEvent start, boolean empty) throws XmlException {
    check(start);
    // An empty element is checked as a start followed at once by its end, so the validator sees it
    // closed before anything is written.
    if (empty) {
      check(start.toEndElement());
    }
    start.writeTo(writer);
    if (empty) {
      writer.writeEndElement(start.getLocalName(), start.getNamespaceURI());
    }
  }

  protected void endElement(XmlEvent start) throws XmlException {
    XmlEvent end = start.toEndElement();
    check(end);
    end.writeTo(writer);
  }

  protected void text(int type, String text) throws XmlException {
    XmlEvent e = XmlEvent.text(type, text);
    check(e);
    e.writeTo(writer);
  }

  protected void processingInstruction(String target, String data) throws XmlException {
    writer.writeProcessingInstruction(target, data);
  }

  protected void startDocument(boolean declaration) throws XmlException {
    if (declaration) {
      writer.writeXmlDeclaration();
    } else {
      writer.writeStartDocument();
    }
  }

  protected void endDocument() throws XmlException {
    // Without started, no event was checked, so no end-document is sent.
    if (validator != null && started) {
      validate(validator, new XmlEvent(XmlReader.END_DOCUMENT));
    }
    writer.writeEndDocument();
  }

  public void flush() throws XmlException {
    writer.flush();
  }

  public void close() throws XmlException {
    writer.close();
  }
}
