package com.telrator.common.format;

// SKELETON
public class FormatPrimitives {
  public static class LS {}
  public static class TABS {}
}
