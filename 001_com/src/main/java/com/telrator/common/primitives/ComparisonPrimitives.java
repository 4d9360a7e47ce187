package com.telrator.common.primitives;

// SKELETON
public class ComparisonPrimitives {
  public static class CaseInsensitiveString {}
}
