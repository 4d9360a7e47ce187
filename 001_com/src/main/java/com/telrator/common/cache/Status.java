package com.telrator.common.cache;

/**
 * States of a row of a cache status table, stored as one character.
 */
public enum Status {
  ACTIVE('A'), IN_PROGRESS('I'), FAILED('F'), CLEARED('C'), KEY_ROW('K'), PROBE('P'), EMPTY('E');

  private final char code;

  Status(char code) {
    this.code = code;
  }

  public char toChar() {
    return code;
  }

  /** The state as an SQL string literal, such as 'A'. */
  public String toSqlLiteral() {
    return "'" + code + "'";
  }

  /** The state stored as the string; EMPTY for an empty one. */
  public static Status fromString(String s) {
    String t = s == null ? "" : s.trim();
    if (t.length() == 0) {
      return EMPTY;
    }
    for (Status st : values()) {
      if (st.code == t.charAt(0)) {
        return st;
      }
    }
    throw new IllegalArgumentException("Unknown cache status \"" + s + "\"");
  }
}
