/*
 * Chunk scanner that compares every column set in the ScanList's from list with every column set
 * in its to list.
 */
package com.lanlelix.discovery.relationship;

import java.util.List;

/**
 * An implementation of {@link ColumnScanner} that uses the
 * {@link CrossColumnIteratorImpl} iterator.
 */
public class CrossColumnScanner extends ColumnScanner {
    public CrossColumnScanner(String name, List<Integer> resourceIds, List<Integer> fromResourceIds,
                          List<Integer> toResourceIds, Object objUsedInTask, int scanId, int chunkNumber, long chunkSize, int flags) {
        super(name, resourceIds, fromResourceIds, toResourceIds, objUsedInTask, scanId, chunkNumber, chunkSize, flags);
    }

    @Override
    protected ColumnIterator createColumnIterator(long startIndex) {
        // A missing list yields no iterator, which makes run() fail with an IllegalStateException
        // instead of a NullPointerException inside the iterator.
        if (scanList.fromList == null)
            return null;
        if (scanList.toList == null)
            return null;
        return new CrossColumnIteratorImpl(scanList, startIndex);
    }
}
