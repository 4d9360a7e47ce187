package com.telrator.common;

// SKELETON
public class ReverseDelegateClassLoader {
}
