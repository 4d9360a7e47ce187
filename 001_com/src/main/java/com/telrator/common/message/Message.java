package com.telrator.common.message;

/**
 * A message reported by a validation, such as one error of a transform model.
 */
public class Message {

  private final String message;

  public Message(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
