package com.telrator.common;

// SKELETON
public class ConcurrentReferenceHashMap {
}
