package com.telrator.common.cache;

// SKELETON
public class CacheUtil {
}
