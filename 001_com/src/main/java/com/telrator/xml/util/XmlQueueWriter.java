/*
 * Turns each write into an XmlEvent and adds it to the queue at once, so a reader of the queue
 * sees the events in write order; with a RamQueue of limited capacity, an enqueue may wait for the
 * reader.
 */
package com.telrator.xml.util;

import com.telrator.xml.AbstractXmlWriter;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.events.XmlEvent;

/**
 * Writes XML as events into an XmlQueue; close() completes the queue.
 */
public class XmlQueueWriter extends AbstractXmlWriter {

  private final XmlQueue queue;

  public XmlQueueWriter(XmlQueue queue) {
    this.queue = queue;
  }

  protected void startElement(XmlEvent start, boolean empty) throws XmlException {
    queue.enqueue(start);
    // An empty element is queued as a start and its end, so readers see the same pair as for a
    // non-empty one.
    if (empty) {
      queue.enqueue(start.toEndElement());
    }
  }

  protected void endElement(XmlEvent start) throws XmlException {
    queue.enqueue(start.toEndElement());
  }

  protected void text(int type, String text) throws XmlException {
    queue.enqueue(XmlEvent.text(type, text));
  }

  protected void processingInstruction(String target, String data) throws XmlException {
    queue.enqueue(XmlEvent.processingInstruction(target, data));
  }

  protected void startDocument(boolean declaration) throws XmlException {
    // The declaration flag is dropped; both kinds queue the same start-document event.
    queue.enqueue(XmlEvent.startDocument(null));
  }

  protected void endDocument() throws XmlException {
    queue.enqueue(new XmlEvent(XmlReader.END_DOCUMENT));
  }

  public void flush() throws XmlException {
  }

  public void close() throws XmlException {
    queue.setComplete();
  }
}
