/*
 * Walks every (from, to) pair of a ScanList in row-major order, with the to index running fastest
 * and wrapping into the next from index. A flat start index is split into the two indices. The
 * first next() only clears beforeFirst, so the start pair itself is the first one returned.
 */
package com.lanlelix.discovery.relationship;

import java.util.NoSuchElementException;

/**
 * An iterator over the cross product of the two column set lists of a
 * {@link ScanList}.
 */
public class CrossColumnIteratorImpl implements ColumnIterator {
    private ScanList scanList;
    private int fromIndex;
    private int toIndex;
    private boolean beforeFirst;
    private boolean afterLast;

    public CrossColumnIteratorImpl(ScanList scanList, long startIndex) {
        this.scanList = scanList;
        // The start must be below fromSize * toSize, computed in long so a large product cannot
        // overflow; 3 by 4 lists allow starts 0 to 11, and an empty list rejects every start.
        if (startIndex >= scanList.fromList.size() * (long)scanList.toList.size())
            throw new NoSuchElementException();
        skipTo(startIndex);
        beforeFirst = true;
        afterLast = false;
    }

    @Override
    public boolean hasNext() {
        // Another pair exists until both indices sit on their last elements.
        return beforeFirst || fromIndex < scanList.fromList.size() - 1
               || toIndex < scanList.toList.size() - 1;
    }

    @Override
    public void next() {
        if (afterLast || !hasNext()) {
            afterLast = true;
            throw new NoSuchElementException();
        }

        if (beforeFirst) {
            beforeFirst = false;
            return;
        }

        toIndex++;
        if (toIndex == scanList.toList.size()) {
            fromIndex++;
            toIndex = 0;
        }
    }

    @Override
    public ColumnSet from() {
        if (beforeFirst || afterLast)
            throw new NoSuchElementException();
        return scanList.fromList.get(fromIndex);
    }

    @Override
    public ColumnSet to() {
        if (beforeFirst || afterLast)
            throw new NoSuchElementException();
        return scanList.toList.get(toIndex);
    }

    @Override
    public long remaining() {
        // Counts the current pair as remaining; for example, 3 by 4 lists at (1, 2) give (3 - 1 -
        // 1) * 4 + (4 - 2) = 6.
        return (long)(scanList.fromList.size() - fromIndex - 1) * scanList.toList.size()
               + (scanList.toList.size() - toIndex);
    }

    private void skipTo(long numToSkip) {
        // For example, start 7 with a to list of 4 gives fromIndex 1 and toIndex 3.
        fromIndex = (int)(numToSkip / scanList.toList.size());
        toIndex = (int)(numToSkip % scanList.toList.size());
    }
}
