package com.telrator.common.primitives;

// SKELETON
public class ExceptionPrimitives extends Exception {
}
