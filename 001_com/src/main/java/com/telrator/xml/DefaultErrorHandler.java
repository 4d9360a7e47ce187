/*
 * SAX error handler that logs warnings at debug level only and rethrows every error and fatal
 * error, so a parse ends at the first one.
 */
package com.telrator.xml;

import com.telrator.common.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Logs warnings and stops at the first error.
 */
public class DefaultErrorHandler implements ErrorHandler {

  private static final Logger logger = Logger.getLogger(DefaultErrorHandler.class);

  public void warning(SAXParseException e) {
    if (logger.isDebug()) {
      logger.debug(e.getMessage());
    }
  }

  public void error(SAXParseException e) throws SAXException {
    // Rethrowing makes even a recoverable error fail the parse call.
    throw e;
  }

  public void fatalError(SAXParseException e) throws SAXException {
    throw e;
  }
}
