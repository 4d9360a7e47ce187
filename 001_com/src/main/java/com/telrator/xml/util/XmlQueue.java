package com.telrator.xml.util;

import com.telrator.xml.XmlException;
import com.telrator.xml.events.XmlEvent;

/**
 * A queue of XML events between a writer and a reader.
 */
public interface XmlQueue {

  void enqueue(XmlEvent event) throws XmlException;

  /** The next event, waiting for one; null once the queue is complete and empty. */
  XmlEvent dequeue() throws XmlException;

  /** No more events will come. */
  void setComplete();
}
