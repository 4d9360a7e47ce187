/*
 * Iterates over terms as primitive long values, pairing hasNext with next without boxing.
 */
package com.lanlelix.discovery.util;

public interface TermIterator {
    boolean hasNext();
    long next();
}
