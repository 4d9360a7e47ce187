package com.telrator.common;

// SKELETON
public class Base64 {
}
