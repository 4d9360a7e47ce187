/*
 * Each read blocks in dequeue() until the writer side adds an event, and gets null once the queue
 * is complete and empty.
 */
package com.telrator.xml.util;

import com.telrator.xml.AbstractXmlReader;
import com.telrator.xml.XmlException;
import com.telrator.xml.events.XmlEvent;

/**
 * Reads the events of an XmlQueue.
 */
public class XmlQueueReader extends AbstractXmlReader {

  protected final XmlQueue queue;

  public XmlQueueReader(XmlQueue queue) {
    this.queue = queue;
  }

  protected XmlEvent readEvent() throws XmlException {
    return queue.dequeue();
  }
}
