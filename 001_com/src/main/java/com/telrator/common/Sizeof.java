package com.telrator.common;

// SKELETON
public interface Sizeof {
}
