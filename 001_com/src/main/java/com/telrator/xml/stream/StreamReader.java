/*
 * Turns a StAX XMLStreamReader into the event stream of AbstractXmlReader. The constructors open a
 * parser from a Reader, a byte stream, a StreamSource or a Xerces input source through one shared
 * factory. readEvent then advances the parser and converts each position with toEvent, and
 * closeSource releases it. Parser events with no counterpart, such as DTDs and entity references,
 * are skipped. When built with validate set, each passed event also goes through a
 * ValidatorHandler from ValidatingWriter before it is returned.
 */
package com.telrator.xml.stream;

import com.telrator.xml.AbstractXmlReader;
import com.telrator.xml.XmlException;
import com.telrator.xml.events.XmlEvent;
import com.telrator.xml.util.ValidatingWriter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.ValidatorHandler;

import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xni.parser.XMLInputSource;

/**
 * Reads XML text through a StAX parser.
 */
public class StreamReader extends AbstractXmlReader {

  /**
   * One factory is shared by every instance; it reports namespaces, joins adjacent text into one
   * event and does not load external entities.
   */
  private static final XMLInputFactory factory = XMLInputFactory.newInstance();
  static {
    factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
    factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    // Any external resource the parser still asks for through the resolver is read as an empty
    // stream instead of being opened.
    factory.setXMLResolver((publicId, systemId, baseUri, namespace) -> new ByteArrayInputStream(new byte[0]));
  }

  private final XMLStreamReader reader;
  /**
   * False until the first readEvent: a new parser already stands on START_DOCUMENT, so the first
   * call converts that event without advancing.
   */
  private boolean started;
  /**
   * Set only by the validating constructor; null means events are passed on unchecked.
   */
  private ValidatorHandler validator;

  /**
   * @param systemId the name of the document, may be null
   * @param encoding the encoding of a byte stream, null to detect it
   */
  public StreamReader(String systemId, String encoding, Reader in) throws XmlException {
    this(create(systemId, null, in, null));
  }

  public StreamReader(String systemId, String encoding, InputStream in) throws XmlException {
    this(create(systemId, encoding, null, in));
  }

  public StreamReader(StreamSource source) throws XmlException {
    this(create(source.getSystemId(), null, source.getReader(), source.getInputStream()));
  }

  /**
   * Reads the source; with validate set, each event is checked against the schemas of the grammar
   * pool and an invalid one fails with an XmlException caused by a SAXParseException.
   */
  public StreamReader(XMLInputSource in, SymbolTable symbolTable, XMLGrammarPool grammarPool, boolean validate)
    throws XmlException {
    this(create(in.getSystemId(), in.getEncoding(), in.getCharacterStream(), in.getByteStream()));
    if (validate) {
      validator = ValidatingWriter.newValidator(grammarPool);
    }
  }

  public StreamReader(XMLStreamReader reader) {
    this.reader = reader;
    // Wraps a parser that is already open; version takes the document's declared version, which
    // StAX gives as null when there is no declaration.
    this.version = reader.getVersion();
  }

  private static XMLStreamReader create(String systemId, String encoding, Reader r, InputStream in)
    throws XmlException {
    try {
      // The shared factory is locked while creating, since XMLInputFactory is not required to be
      // thread-safe.
      synchronized (factory) {
        // A Reader takes precedence over a byte stream; the system id is passed only when known,
        // so relative references can resolve against it.
        if (r != null) {
          return systemId == null ? factory.createXMLStreamReader(r) : factory.createXMLStreamReader(systemId, r);
        }
        // With no stream at all, the parser opens the document named by the system id itself.
        if (in == null) {
          return factory.createXMLStreamReader(new StreamSource(systemId));
        }
        // An explicit encoding overrides detection from the byte stream.
        if (encoding != null) {
          return factory.createXMLStreamReader(in, encoding);
        }
        return systemId == null ? factory.createXMLStreamReader(in) : factory.createXMLStreamReader(systemId, in);
      }
    } catch (XMLStreamException e) {
      throw new XmlException(e);
    }
  }

  protected XmlEvent readEvent() throws XmlException {
    try {
      while (true) {
        // After the first call the parser is moved on; once it has nothing left, null tells the
        // caller the input is finished.
        if (started) {
          if (!reader.hasNext()) {
            return null;
          }
          reader.next();
        }
        started = true;
        XmlEvent e = toEvent(reader);
        // The loop repeats for every event toEvent drops, so a DTD or entity reference never
        // reaches the caller.
        if (e != null) {
          if (validator != null) {
            // Validation sees exactly the events that are returned, in document order.
            ValidatingWriter.validate(validator, e);
          }
          return e;
        }
      }
    } catch (XMLStreamException e) {
      throw new XmlException(e);
    }
  }

  /** The event the StAX reader stands on, null for one that is not passed on (DTD, entity). */
  static XmlEvent toEvent(XMLStreamReader r) {
    switch (r.getEventType()) {
      case XMLStreamConstants.START_ELEMENT: {
        XmlEvent e = XmlEvent.startElement(r.getLocalName(), r.getNamespaceURI(), r.getPrefix());
        // Only the declarations made on this element are copied, not those inherited from its
        // ancestors.
        for (int i = 0; i < r.getNamespaceCount(); i++) {
          e.addNamespace(r.getNamespacePrefix(i), r.getNamespaceURI(i));
        }
        for (int i = 0; i < r.getAttributeCount(); i++) {
          e.addAttribute(r.getAttributeLocalName(i), r.getAttributeNamespace(i), r.getAttributePrefix(i),
                         r.getAttributeValue(i));
        }
        return e;
      }
      case XMLStreamConstants.END_ELEMENT:
        return XmlEvent.endElement(r.getLocalName(), r.getNamespaceURI(), r.getPrefix());
      case XMLStreamConstants.CHARACTERS:
        return XmlEvent.text(CHARACTERS, r.getText());
      case XMLStreamConstants.CDATA:
        return XmlEvent.text(CDATA, r.getText());
      case XMLStreamConstants.SPACE:
        return XmlEvent.text(IGNORABLE_WHITESPACE, r.getText());
      case XMLStreamConstants.COMMENT:
        return XmlEvent.text(COMMENT, r.getText());
      case XMLStreamConstants.PROCESSING_INSTRUCTION:
        return XmlEvent.processingInstruction(r.getPITarget(), r.getPIData());
      case XMLStreamConstants.START_DOCUMENT:
        return XmlEvent.startDocument(r.getVersion());
      case XMLStreamConstants.END_DOCUMENT:
        return new XmlEvent(END_DOCUMENT);
      // DTD, ENTITY_REFERENCE, ATTRIBUTE, NAMESPACE and the other types map to null and are
      // skipped by readEvent.
      default:
        return null;
    }
  }

  protected void closeSource() throws XmlException {
    try {
      // StAX close frees the parser but does not close a Reader or stream that was passed in.
      reader.close();
    } catch (XMLStreamException e) {
      throw new XmlException(e);
    }
  }
}
