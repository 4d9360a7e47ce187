package com.lanlelix.discovery.index;

/**
 * Mutable holder whose package-private usedMemory field is read and set within this package.
 */
public class MemoryToken {
    // -1 until a memory usage has been recorded
    long usedMemory = -1L;
}
