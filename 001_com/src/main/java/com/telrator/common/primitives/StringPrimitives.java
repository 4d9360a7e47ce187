package com.telrator.common.primitives;

// SKELETON
public class StringPrimitives {
}
