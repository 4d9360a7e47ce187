package com.lanlelix.discovery.relationship;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Visits each pair (from, to) with from < to over selfList, row by row: (0,1), (0,2) ... (0,N-1),
 * (1,2) ... N sets give N(N-1)/2 pairs.
 */
public class ColumnIteratorImpl implements ColumnIterator {
    private ScanList scanList;
    private int fromIndex;
    private int toIndex;
    private boolean beforeFirst;
    private boolean afterLast;

    /**
     * Constructor.
     *
     * @param startIndex first combination to start iterating, indexed in the same way as in {@link #skipTo}
     */
    public ColumnIteratorImpl(ScanList scanList, long startIndex) {
        if (scanList == null)
            return;
        // Total pair count, e.g. 4 sets give 6. The 1L keeps the product in long. Fewer than two
        // sets give 0, so any startIndex throws.
        final long fxValue = scanList.selfList.size() * (scanList.selfList.size() - 1L) / 2;
        if (startIndex >= fxValue)
            throw new NoSuchElementException();
        this.scanList = scanList;
        skipTo(startIndex);
        // Set after skipTo so the first next() stays on startIndex instead of advancing past it.
        this.beforeFirst = true;
        this.afterLast = false;
    }

    /**
     * @return <code>true</code> if another combination follows the current one
     */
    public boolean hasNext() {
        if (scanList == null)
            return false;

        // The last pair is (N-2, N-1).
        return (beforeFirst
                || fromIndex < scanList.selfList.size() - 2 || //from index is not yet on the last row
                toIndex < scanList.selfList.size() - 1); //to index is not yet at the end of the columns
    }

    /**
     * advances to the next combination of 2 column sets
     */
    public void next() {
        if (!afterLast && hasNext()) {
            if (beforeFirst) //first call
            {
                beforeFirst = false;
            } else //after first reference
            {
                // When to runs off the end of the row, start the next row at (from+1, from+2).
                if (++toIndex == scanList.selfList.size()) //move forward one spot for to otherwise continue
                {
                    fromIndex++; //move from column up one space
                    toIndex = fromIndex + 1; //set to column one more then the fromIndex
                }
            }
        } else {
            // Once past the end this stays set, and from and to throw from then on.
            afterLast = true;
            throw new NoSuchElementException();
        }
    }

    //returns the column set (one side of the relationship) after the most recent call to next
    public ColumnSet from() {
        if (!beforeFirst && !afterLast)
            return scanList.selfList.get(fromIndex);
        else
            throw new NoSuchElementException();
    }

    //returns the column set (other side of the relationship) after the most recent call to next
    public ColumnSet to() {
        if (!beforeFirst && !afterLast)
            return scanList.selfList.get(toIndex);
        else
            throw new NoSuchElementException();
    }

    /**
     * @return number of combinations remaining including this one.
     */
    public long remaining() {
        if (scanList == null)
            return 0;
        //number of columns from the current from index until the last column
        long seq = scanList.selfList.size() - fromIndex;
        // Example with N=4 at (1,2): seq=3, so (4-2) + 2*1/2 = 3. These are (1,2), (1,3) and
        // (2,3).
        return //add elements remaining in the current row +
                (scanList.selfList.size() - toIndex) +
                        //add sum(i=1..seq-2)(i)
                        (seq - 1) * (seq - 2) / 2;
    }

    /**
     * Skip specified number of combinations.
     *
     * @param numToSkip number of combinations to skip
     */
    private void skipTo(long numToSkip) {
        /*
         * Fx(k) = sum(i=0..k-1){N-i-1} = (2N - k - 1)*k/2 is the number of combinations whose
         * from index is below k. For n combinations to skip, the from index is the k with
         * Fx(k) <= n < Fx(k+1), found by binary search, and the to index is n - Fx(k) + k + 1.
         * This avoids stepping through all n combinations one by one as skipTo_slow does.
         */
        int prev_finished_i = binarySearch(0, scanList.selfList.size(), numToSkip);
        this.fromIndex = prev_finished_i;
        // Fewer than N-1 skips stay in row 0, so to = n+1.
        if (numToSkip < scanList.selfList.size() - 1) {
            this.toIndex = (int) numToSkip + 1;
        } else if (numToSkip == getFxValue(prev_finished_i)) {
            this.toIndex = prev_finished_i + 1;
        } else {
            // j = n - Fx + i + 1
            long starting_j = numToSkip - getFxValue(prev_finished_i) + prev_finished_i + 1;
            this.toIndex = (int) starting_j;
        }
    }

    //based on Fx(x), finds value of k such that Fx(k) <= target < Fx(k+1)
    private int binarySearch(int beg_k, int end_k, long target) {
        // The range [beg_k, end_k) excludes end_k. It stops with one candidate left. Fx rises
        // strictly for k < N, so the halving is valid.
        if (beg_k == end_k - 1)
            return beg_k;
        int middle_k = (beg_k + end_k) / 2;
        long middle_fv = getFxValue(middle_k);
        if (target == middle_fv)
            return middle_k;
        if (target < middle_fv)
            return binarySearch(beg_k, middle_k, target);
        else
            return binarySearch(middle_k, end_k, target);
    }

    //returns the number of combinations whose from index is below k
    private long getFxValue(long k) {
        long total_n = scanList.selfList.size();
        // Example with N=4, k=2: (8-2-1)*2/2 = 5, the pairs in rows 0 and 1.
        return (2 * total_n - k - 1) * k / 2;
    }

    /**
     * Linear reference for skipTo. Clearing beforeFirst makes each next() advance from (0,1).
     */
    private void skipTo_slow(long numToSkip) {
        beforeFirst = false;
        fromIndex = 0;
        toIndex = 1;

        while (numToSkip-- > 0) {
            next();
        }
    }

    public long remaining_slow() //returns the number of combination remaining starting at current position
    {
        long count = //number of combinations in the current partial row
                (scanList.selfList.size() - toIndex);

        //plus the combinations of all following rows:
        //(size-fromIndex-2) + ... + 2 + 1
        int rem = scanList.selfList.size() - fromIndex - 2;
        // Adds the following rows one at a time, which the closed form in remaining replaces.
        for (int i = rem; i > 0; i--)
            count += i;
        return count;
    }

    /**
     * Checks skipTo and remaining against the slow versions for 2 to 99 sets and prints any
     * mismatch, then times both. Only the list size matters, so null column sets suffice.
     */
    public static void main(String[] args) {
        {
            // Starts at 2 because fewer sets have no pairs and the constructor throws.
            for (int i = 2; i < 100; i++) {
                ColumnIteratorImpl iter = new ColumnIteratorImpl(new ScanList("", Arrays.asList(new ColumnSet[i]), null, null), 0);
                int n = i * (i - 1) / 2;
                for (int j = 0; j < n; j++) {
                    iter.skipTo(j);
                    long remaining = iter.remaining();
                    int from = iter.fromIndex;
                    int to = iter.toIndex;
                    iter.skipTo_slow(j);
                    long remaining_slow = iter.remaining_slow();
                    if (from != iter.fromIndex || to != iter.toIndex)
                        System.out.println("mismatch: i=" + i + " j=" + j + " from=" + from + "," + iter.fromIndex + " to=" + to + "," + iter.toIndex);
                    if (remaining != remaining_slow)
                        System.out.println("mismatch remaining: r=" + remaining + " rslow=" + remaining_slow);
                }
            }
            long start = System.currentTimeMillis();
            for (int i = 2; i < 200; i++) {
                int n = i * (i - 1) / 2;
                ColumnIteratorImpl iter = new ColumnIteratorImpl(new ScanList("", Arrays.asList(new ColumnSet[i]), null, null), 0);
                for (int j = 0; j < n; j++) {
                    iter.skipTo(j);
                }
            }
            long mid = System.currentTimeMillis();
            for (int i = 2; i < 200; i++) {
                ColumnIteratorImpl iter = new ColumnIteratorImpl(new ScanList("", Arrays.asList(new ColumnSet[i]), null, null), 0);
                int n = i * (i - 1) / 2;
                for (int j = 0; j < n; j++) {
                    iter.skipTo_slow(j);
                }
            }
            long end = System.currentTimeMillis();
            System.out.println("fast=" + (mid - start) + " slow=" + (end - mid));
        }
    }
}
