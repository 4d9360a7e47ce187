/*
 * Holds a batch of words together with their hashes and their numeric and string min, max and mode
 * statistics. It also keeps per-word bucket positions and lock slots, all sized once by the
 * constructor. The static helpers hash a word, or a pair of longs, with FNV-1a style mixing and
 * then turn any 0 result into a nonzero value.
 */
package com.lanlelix.discovery.util;

public class TermRecord {
    public String[] words ;
    public int wordsLength;
    public long[] wordsHash;
    public boolean wordsHashed;
    public boolean needStringConvertedToNumber;

    /**
     * The bounds start at opposite infinities so the first value compared replaces both of them.
     */
    public double minDouble = Double.POSITIVE_INFINITY;;
    public double maxDouble = Double.NEGATIVE_INFINITY;;
    
    public String minStr;
    public String maxStr;
    public String modeStr;

    public int begPos;
        
    long[] bucketPosition;
    int[][] lockMap;
    int[] lockMapIndex ;
    long commitStartTime;

    TermRecord(int size) {
        words = new String[size];
        wordsLength = size;
        wordsHash = new long[size];
        wordsHashed = false;
        begPos = 0;
        bucketPosition = new long[size];
        // lock positions are kept here for quick lock and unlock
        lockMap = new int[16][wordsLength];
        lockMapIndex = new int[16];
        commitStartTime = 0;
    }

    /**
     * Records the wall-clock start of a commit in milliseconds.
     */
    public void markForCommit() {
        commitStartTime = System.currentTimeMillis();
    }  
    
    /**
     * Seeds the FNV offset basis with longa, then folds longb in byte by byte from the low byte
     * up, XORing each byte and then multiplying by the FNV prime.
     */
    private static long FNV1aHashTwoLong (long longa, long longb) {
	final long fnv_prime = 0x100000001b3L;
	long hash = 0xcbf29ce484222325L + longa;
	long[] array = new long[Long.BYTES];
	for (int i=0; i<array.length; i++) {
	    array[i] = longb & eightBitsMask;
	    longb = longb>>8;
	}
	for (long ibt : array) {
	    hash = hash ^ ibt;
	    hash = hash * fnv_prime;
	}
	return hash;    
    }

    private static long FNV1aHash (String str) {
	final long fnv_prime = 0x100000001b3L;
	long hash = 0xcbf29ce484222325L;
	for (int i=0; i<str.length(); i++) {
	    // Each UTF-16 char is mixed in as one whole value rather than split into bytes.
	    hash = hash ^ str.charAt(i);
	    hash = hash * fnv_prime;
	}
	return hash;
    }
    
    public static long hashTwoLong (long longa, long longb) {
	long hash = FNV1aHashTwoLong (longa, longb);
	// Negative hashes are negated and 0 becomes 1, so the result is never 0, which is the key
	// value TermMapIterator reads as an empty slot.
	if (hash<0)
	    hash = -hash;
	if (hash==0)
	    hash = 1;
	return hash;
    }

    /**
     * Low-byte mask used to split longb into its eight bytes.
     */
    private static long eightBitsMask = 0xFFL;

    public static long hashWord (String word) {
	long hash = FNV1aHash (word);
	// Same folding as hashTwoLong, so a word hash is never 0.
	if (hash<0)
	    hash = -hash;
	if (hash==0)
	    hash = 1;
	return hash;
    }

}
