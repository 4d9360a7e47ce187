package com.telrator.xml;

import com.telrator.common.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the problems met while reading schemas and WSDL documents that do not stop the reading.
 */
public class XmlReporter {

  private static final Logger logger = Logger.getLogger(XmlReporter.class);

  private final List<String> messages = new ArrayList<String>();

  public void report(String message) {
    messages.add(message);
    if (logger.isDebug()) {
      logger.debug(message);
    }
  }

  public List<String> getMessages() {
    return messages;
  }
}
