package com.telrator.common;

// SKELETON
public class ExceptionContainer extends Exception {
}
