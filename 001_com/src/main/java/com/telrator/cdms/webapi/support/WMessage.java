package com.telrator.cdms.webapi.support;

/**
 * A message reported back to a web api caller: its level, its message code, the id of the
 * resource it concerns (-1 for none) and its text.
 */
public class WMessage {
  private int level;
  private int code;
  private int id;
  private String message;

  public WMessage(int level, int code, int id, String message) {
    this.level = level;
    this.code = code;
    this.id = id;
    this.message = message;
  }

  public int getLevel() {
    return level;
  }

  public int getCode() {
    return code;
  }

  public int getId() {
    return id;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return message;
  }
}
