package com.telrator.common;

// SKELETON
public class CompareUtil {
}
