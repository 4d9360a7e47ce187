/*
 * Walks a TermSet's hash region bucket by bucket, collecting the nonzero long keys from each
 * 32-byte bucket and from any overflow buckets it links to. Each bucket's keys are sorted and then
 * copied into a chunk buffer that next() hands out. hasNext and next both refill the chunk once it
 * is used up, and the position in the hash region persists across refills. With the clear flag
 * set, every key slot and link read is zeroed, so iteration empties the set as it goes.
 */
package com.lanlelix.discovery.util;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * An iterator over the keys contained in a TermSet object. Iterators provide
 * access to the data stored in the set without the need for
 * marshalling/unmarshalling since only long values are stored. The flags
 * parameter provides the control directives for how the iteration is performed.
 * The sorted data is organized into chunks for the iterator client.
 */
class TermSetIterator implements TermIterator {

  /**
   * Initial chunk capacity; ensureSortCapacity may enlarge the chunk buffer so that a drained sort
   * buffer always fits.
   */
  private static final int CHUNK_SIZE = 4096;
  /**
   * Initial capacity of the per-bucket sort buffer, doubled as overflow chains add keys.
   */
  private static final int SORT_SIZE = 100;

  private TermSet termSet;

  /**
   * Byte offset of the next hash bucket to read; it only advances, so one iterator makes a single
   * pass.
   */
  private long currentHashPosition;

  private boolean clearIt;
  private boolean sortIt;

  private long[] chunkArray;
  private int chunkLength;
  private int chunkIndex;

  private long[] sortArray;
  private int sortLength;

  private boolean alreadySorted;

  public TermSetIterator(TermSet termSet, int flags) {
    // Hash buckets start after the 64-byte header
    this.currentHashPosition = 64L;
    this.termSet = termSet;
    this.chunkArray = new long[CHUNK_SIZE];
    this.sortArray = new long[SORT_SIZE];
    // 0x10: zero out the entries while reading; 0x20: sorted iteration
    this.clearIt = ((flags & 0x10) != 0);
    this.sortIt = ((flags & 0x20) != 0);
    this.alreadySorted = false;
  }

  // This is an iterator over a set of longs that are the hash values
  // used as the term keys.
  @Override
  public boolean hasNext() {
    readChunk();
    return chunkIndex < chunkLength;
  }

  @Override
  public long next() {
    readChunk();
    if (chunkIndex >= chunkLength) {
      throw new NoSuchElementException();
    }
    return chunkArray[chunkIndex++];
  }

  /**
   * Refills only when the chunk is fully consumed. Keys carried over from the previous call go
   * first, then whole buckets are appended until the region ends or the next bucket's keys would
   * not fit.
   */
  private void readChunk() {
    if (chunkIndex < chunkLength) {
      return;
    }
    chunkIndex = 0;
    chunkLength = 0;

    // Drain sort array if needed
    if (sortLength > 0) {
      System.arraycopy(sortArray, 0, chunkArray, 0, sortLength);
      chunkLength = sortLength;
      sortLength = 0;
    }

    if (currentHashPosition >= termSet.hashRegionSize) {
      return;
    }

    // Position divided by sector size picks the sector buffer; the remainder is the offset within
    // it.
    int hashSectorIndex = (int) (currentHashPosition / termSet.hashSectorSize);
    ByteBuffer hashSector = termSet.hashSectors[hashSectorIndex];
    while (currentHashPosition < termSet.hashRegionSize) {
      int newHashSectorIndex =
          (int) (currentHashPosition / termSet.hashSectorSize);
      if (newHashSectorIndex != hashSectorIndex) {
        hashSectorIndex = newHashSectorIndex;
        hashSector = termSet.hashSectors[hashSectorIndex];
      }
      int hashSectorOffset =
          (int) (currentHashPosition % termSet.hashSectorSize);
      // A bucket holds three 8-byte keys followed by two 4-byte overflow indexes, 32 bytes in all;
      // a zero key ends the bucket's list.
      int numHashEntries = 3;
      for (int i = 0; i < numHashEntries; i++) {
        long key = hashSector.getLong(hashSectorOffset + i * 8);
        if (clearIt) {
          hashSector.putLong(hashSectorOffset + i * 8, 0);
        }
        if (key == 0) {
          break;
        }
        sortArray[sortLength++] = key;
      }
      // sortLength is zero at the start of each bucket, so reaching three means every key slot was
      // filled and the overflow links must be followed.
      if (sortLength == numHashEntries) {
        int[] overflowBucketIndexes =
            new int[]{hashSector.getInt(hashSectorOffset
                + numHashEntries * 8), hashSector.getInt(hashSectorOffset
                + numHashEntries * 8 + 4)};
        if (clearIt) {
          hashSector.putInt(hashSectorOffset + numHashEntries * 8, 0);
          hashSector.putInt(hashSectorOffset + numHashEntries * 8 + 4, 0);
        }
        fillOverflowEntries(overflowBucketIndexes);
      }

      // Advanced before the capacity check, so keys left in sortArray by an early return are not
      // reread; the next call drains them instead.
      currentHashPosition += 32L;
      if (sortLength > 0) {
        if (!alreadySorted) {
          Arrays.sort(sortArray, 0, sortLength);
          if (sortIt) {
          }
        }
        // Example: with 4094 keys already in the chunk and 3 pending, this returns, and the 3 stay
        // in sortArray for the next refill.
        if (sortLength > chunkArray.length - chunkLength) {
          return;
        }
        System.arraycopy(sortArray, 0, chunkArray, chunkLength, sortLength);
        chunkLength += sortLength;
        sortLength = 0;
      }
    }
  }

  /**
   * The first index names a bucket of four keys; the second names a bucket of three keys plus the
   * next pair of indexes, so the loop walks down the chain. A zero index ends the chain, and a
   * zero key returns at once.
   */
  private void fillOverflowEntries(int[] overflowBucketIndexes) {
    boolean traverseNextBucket = false;
    do {
      traverseNextBucket = false;
      for (int counter = 0; counter < overflowBucketIndexes.length; counter++) {
        if (overflowBucketIndexes[counter] == 0) {
          break;
        }
        boolean chained = (counter == overflowBucketIndexes.length - 1);
        // Indexes count 32-byte buckets, e.g. index 5 starts at byte 160 of the overflow region.
        long overflowPosition =
            overflowBucketIndexes[counter] * 32L;
        int overflowSectorNumber =
            (int) (overflowPosition / termSet.overflowSectorSize);
        ByteBuffer overflowSector =
            termSet.overflowSectors[overflowSectorNumber];
        int overflowOffset =
            (int) (overflowPosition % termSet.overflowSectorSize);
        int numOverflowEntries = chained ? 3 : 4;
        ensureSortCapacity(sortLength + numOverflowEntries);
        for (int i = 0; i < numOverflowEntries; i++) {
          long key = overflowSector.getLong(overflowOffset + i * 8);
          if (clearIt) {
            overflowSector.putLong(overflowOffset + i * 8, 0);
          }
          if (key == 0) {
            return;
          }
          sortArray[sortLength++] = key;
        }
        // If we reach the end of one overflow bucket, we must traverse
        // to the next one.
        if (chained) {
          overflowBucketIndexes[0] =
              overflowSector.getInt(overflowOffset + numOverflowEntries * 8);
          overflowBucketIndexes[1] =
              overflowSector.getInt(overflowOffset + numOverflowEntries * 8 + 4);
          if (clearIt) {
            overflowSector.putInt(overflowOffset + numOverflowEntries * 8, 0);
            overflowSector
                .putInt(overflowOffset + numOverflowEntries * 8 + 4, 0);
          }
          traverseNextBucket = true;
        }
      }
    } while (traverseNextBucket);
  }

  /**
   * Doubles from the current size until the request fits, e.g. 100 needing 103 becomes 200.
   */
  private void ensureSortCapacity(int length) {
    if (length > sortArray.length) {
      int newLength = sortArray.length;
      while (newLength < length) {
        newLength *= 2;
      }
      long[] newSortArray = new long[newLength];
      System.arraycopy(sortArray, 0, newSortArray, 0, sortLength);
      sortArray = newSortArray;
      if (sortArray.length > chunkArray.length) {
        long[] newChunkArray = new long[sortArray.length];
        System.arraycopy(chunkArray, 0, newChunkArray, 0, chunkLength);
        chunkArray = newChunkArray;
      }
    }
  }
}
