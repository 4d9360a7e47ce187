package com.telrator.common.cache;

// SKELETON
public interface CacheConstants {
}
