package com.telrator.xml;

import com.telrator.common.MsgFormatter;

/**
 * Error of the XML readers and writers. A coded error takes its text from the data messages.
 */
public class XmlException extends Exception {

  private int errorCode;
  private Object[] args;

  public XmlException(Throwable cause) {
    super(cause);
  }

  public XmlException(String message) {
    super(message);
  }

  public XmlException(int errorCode, Object[] args, Throwable cause) {
    super(MsgFormatter.format("data", errorCode, args), cause);
    this.errorCode = errorCode;
    this.args = args;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public Object[] getArgs() {
    return args;
  }
}
