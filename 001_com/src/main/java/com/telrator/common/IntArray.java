package com.telrator.common;

// SKELETON
public class IntArray {
}
