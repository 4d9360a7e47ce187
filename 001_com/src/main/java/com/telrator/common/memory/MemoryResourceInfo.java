package com.telrator.common.memory;

// SKELETON
public class MemoryResourceInfo {
}
