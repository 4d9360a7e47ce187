/*
 * Walks through pairs of column sets: next advances, from and to read the current pair, remaining
 * counts what is left.
 */
package com.lanlelix.discovery.relationship;

public interface ColumnIterator {
    public boolean hasNext();

    public void next();

    public ColumnSet from();

    public ColumnSet to();

    public long remaining();
}
