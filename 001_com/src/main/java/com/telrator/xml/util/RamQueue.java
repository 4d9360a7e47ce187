package com.telrator.xml.util;

import com.telrator.xml.XmlException;
import com.telrator.xml.events.XmlEvent;

import java.util.LinkedList;

/**
 * An XmlQueue held in memory; a reader on another thread waits for the writer.
 */
public class RamQueue implements XmlQueue {

  private final LinkedList<XmlEvent> events = new LinkedList<XmlEvent>();
  private final long capacity;
  private boolean complete;

  public RamQueue() {
    this(Long.MAX_VALUE);
  }

  /** A queue that makes the writer wait while it holds capacity events. */
  protected RamQueue(long capacity) {
    this.capacity = capacity;
  }

  public synchronized void enqueue(XmlEvent event) throws XmlException {
    try {
      while (events.size() >= capacity && !complete) {
        wait();
      }
    } catch (InterruptedException e) {
      throw new XmlException(e);
    }
    if (complete) {
      throw new XmlException("The XML queue is complete.");
    }
    events.add(event);
    notifyAll();
  }

  public synchronized XmlEvent dequeue() throws XmlException {
    try {
      while (events.isEmpty() && !complete) {
        wait();
      }
    } catch (InterruptedException e) {
      throw new XmlException(e);
    }
    if (events.isEmpty()) {
      return null;
    }
    notifyAll();
    return events.removeFirst();
  }

  /** The number of events waiting. */
  public synchronized int size() {
    return events.size();
  }

  public synchronized void setComplete() {
    complete = true;
    notifyAll();
  }
}
