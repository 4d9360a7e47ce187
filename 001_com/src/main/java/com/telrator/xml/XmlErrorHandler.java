/*
 * Collects parse and transform errors instead of throwing them, serving as both a SAX error
 * handler and a transformation error listener. Errors and fatal errors go into one list, while
 * warnings of either kind are only written to the debug log. size(), getErrors() and toString()
 * then report what was gathered.
 */
package com.telrator.xml;

import com.telrator.common.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Collects the errors of a parser or a transformer; warnings are only logged.
 */
public class XmlErrorHandler implements ErrorHandler, ErrorListener {

  private static final Logger logger = Logger.getLogger(XmlErrorHandler.class);

  /**
   * Both interfaces share this list, so SAX and transformer errors stay in the order they were
   * reported.
   */
  private final List<Exception> errors = new ArrayList<Exception>();

  public void warning(SAXParseException e) {
    if (logger.isDebug()) {
      logger.debug(e.getMessage());
    }
  }

  public void error(SAXParseException e) {
    // The error is not rethrown, so the parser may go on and report more.
    errors.add(e);
  }

  public void fatalError(SAXParseException e) {
    errors.add(e);
  }

  public void warning(TransformerException e) {
    if (logger.isDebug()) {
      logger.debug(e.getMessageAndLocation());
    }
  }

  public void error(TransformerException e) {
    errors.add(e);
  }

  public void fatalError(TransformerException e) {
    errors.add(e);
  }

  /** The number of errors collected. */
  public int size() {
    return errors.size();
  }

  public List<Exception> getErrors() {
    return errors;
  }

  /** The messages of the errors, one a line. */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Exception e : errors) {
      // A newline goes only between entries. No errors give an empty string, and there is no
      // trailing newline.
      if (sb.length() > 0) {
        sb.append('\n');
      }
      if (e instanceof SAXParseException) {
        SAXParseException pe = (SAXParseException) e;
        sb.append("line ").append(pe.getLineNumber()).append(", column ").append(pe.getColumnNumber()).append(": ");
        sb.append(e.getMessage());
      } else if (e instanceof TransformerException) {
        sb.append(((TransformerException) e).getMessageAndLocation());
      } else {
        sb.append(e.getMessage());
      }
    }
    return sb.toString();
  }
}
