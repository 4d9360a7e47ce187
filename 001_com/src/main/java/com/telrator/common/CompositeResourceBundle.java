package com.telrator.common;

import java.util.ListResourceBundle;
import java.util.MissingResourceException;

/**
 * Message bundle whose keys are the decimal strings of message codes.
 */
public abstract class CompositeResourceBundle extends ListResourceBundle {

  private String domain;

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  /**
   * Returns the message of the code with its {n} placeholders filled from args.
   */
  public String getMessage(int code, Object[] args) {
    String pattern;
    try {
      pattern = getString(Integer.toString(code));
    } catch (MissingResourceException e) {
      return MsgFormatter.fallback(getDomain(), code, args);
    }
    return MsgFormatter.fill(pattern, args);
  }
}
