package com.telrator.cdms.function;

/**
 * How one argument of a function reaches its output: directly (the output is the argument's
 * value, possibly reshaped, as in UPPER(x)) or only as an input that steers the result (as the
 * length in LPAD(x, n)).
 */
public class ParameterLineageInfo {
  public static final ParameterLineageInfo DIRECT_OUT = new ParameterLineageInfo(true);
  public static final ParameterLineageInfo INPUT_ONLY = new ParameterLineageInfo(false);

  private final boolean directOut;

  private ParameterLineageInfo(boolean directOut) {
    this.directOut = directOut;
  }

  public boolean isDirectOut() {
    return directOut;
  }

  public boolean isInputOnly() {
    return !directOut;
  }
}
