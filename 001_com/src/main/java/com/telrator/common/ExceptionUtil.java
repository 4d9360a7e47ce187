package com.telrator.common;

// SKELETON
public class ExceptionUtil extends Exception {
}
