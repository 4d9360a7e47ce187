package com.telrator.common.transform.model;

/**
 * The direction of a transform parameter, with the server's (JDBC) parameter direction code.
 */
public enum TmDirection {
  IN((byte) 1), INOUT((byte) 2), OUT((byte) 4);

  private final byte cisDirection;

  TmDirection(byte cisDirection) {
    this.cisDirection = cisDirection;
  }

  public byte getCisDirection() {
    return cisDirection;
  }

  public boolean isInput() {
    return this != OUT;
  }

  public boolean isOutput() {
    return this != IN;
  }

  /** The direction of a server code: 1 in, 2 in-out, 4 out, 8 return value (out). */
  public static TmDirection fromCisDirection(int code) {
    boolean in = (code & 3) != 0;
    boolean out = (code & 0xe) != 0;
    return in && out ? INOUT : out ? OUT : IN;
  }
}
