package com.telrator.xml.util;

import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.events.XmlEvent;

/**
 * An XmlReader fed by a producer on another thread through a bounded queue. A consumer may read
 * it, or hand in a writer and let waitForProducerDone() pass the events on to it.
 */
public class XmlPipe extends XmlQueueReader {

  private XmlWriter consumerWriter;

  public XmlPipe(BoundedRamQueue queue) {
    super(queue);
  }

  /** The writer for the producer; closing it ends the pipe. */
  public XmlWriter getProviderWriter() {
    return new XmlQueueWriter(queue);
  }

  public void setConsumerWriter(XmlWriter consumerWriter) {
    this.consumerWriter = consumerWriter;
  }

  /** Passes all events on to the consumer writer until the producer closes its writer. */
  public void waitForProducerDone() throws XmlException {
    XmlEvent e;
    while ((e = queue.dequeue()) != null) {
      if (consumerWriter != null) {
        e.writeTo(consumerWriter);
      }
    }
  }
}
