package com.lanlelix.discovery.util;

import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * Walks every non-zero key of a term map. Buckets are 64 bytes. A hash bucket holds three 16-byte
 * key/value pairs in bytes 0-47 and two overflow bucket links at 48 and 56. A key of 0 marks an
 * empty slot.
 */
public class TermMapIterator implements Iterator<Long> {
    private ByteBuffer headerSector;
    private ByteBuffer hashSector;
    private ByteBuffer overflowSector;
    
    final static int HASH_REGION = 1;
    final static int OVERFLOW_REGION = 2;
    final static int HASH_BUCKET_SIZE = 64;
    final static int OVERFLOW_BUCKET_SIZE = 64;
    final static int NUM_HASH_ENTRIES_PER_BUCKET = 3;
    final static int CHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET = 3;
    final static int UNCHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET = 4;
    /**
     * 64 / 8 = 8 longs per overflow bucket.
     */
    final static int NUM_LONGS_IN_OVERFLOW_BUCKET= OVERFLOW_BUCKET_SIZE/Long.BYTES;    

    int curHashBucketId;
    int curEntrieIdInHashBucket;
    
    int curOverflowBucketId;
    int curEntrieIdInOverflowBucket;
    
    int curRegionType;

    boolean overflowIsChained; 
    /**
     * [0] is the first overflow bucket of a pair and [1] the bucket that follows it.
     */
    int[] overflowBucketIndexes = new int[2];
    
    long maxNumHashBuckets;
    long maxOverflowBucketPos;
    
    long curValByKey;
    boolean iteratorIsFinished;
    
    public TermMapIterator(ByteBuffer headerSector, ByteBuffer hashSector, ByteBuffer overflowSector) {
	init(headerSector, hashSector, overflowSector);
    }

    public TermMapIterator(TermMap aTermMap) {
	// The header is flushed first so that the region sizes read in init are current.
	if (aTermMap.isPageIsDirty())
	    aTermMap.writeFileHeaderToBuffer();
	init(aTermMap.getHeaderSector(), aTermMap.getHashRegionSector(), aTermMap.getOverflowRegionSector());
    }

    private void init(ByteBuffer headerSector, ByteBuffer hashSector, ByteBuffer overflowSector) {
	this.headerSector = headerSector;
	this.hashSector = hashSector;
	this.overflowSector = overflowSector;
	curHashBucketId = 0;
	curEntrieIdInHashBucket = 0;
	curOverflowBucketId = 0;
	curEntrieIdInOverflowBucket = 0;
	curRegionType = HASH_REGION;
	overflowIsChained = false;
	overflowBucketIndexes[0] = 0;
	overflowBucketIndexes[1] = 0;
	// header holds the hash region size at offset 8 and the overflow region size at offset 16
	maxNumHashBuckets = headerSector.getLong(8) / OVERFLOW_BUCKET_SIZE;
	maxOverflowBucketPos = headerSector.getLong(16) / OVERFLOW_BUCKET_SIZE;

	iteratorIsFinished = false;

    }

    /**
     * Positions the cursor on the next non-zero key without consuming it; next only advances the
     * entry index, so hasNext must precede every next.
     */
    @Override
    public boolean hasNext() {
	long curKey;
	
	if (iteratorIsFinished)
	    return false;
	
	if (curRegionType==HASH_REGION) {
	    do {
		if (curEntrieIdInHashBucket < NUM_HASH_ENTRIES_PER_BUCKET) {
		    // each entry is a key and a value, 16 bytes
		    curKey = hashSector.getLong(curHashBucketId * HASH_BUCKET_SIZE + curEntrieIdInHashBucket * 16);
		    // Entries are expected packed from slot 0. A zero key skips the rest of the bucket and
		    // its overflow, so overflow is read only after all three slots are full.
		    if (curKey!=0L)
			return true;
		    
		    // the current hash bucket has no record, go to next hash bucket
		    curHashBucketId++;
		    curEntrieIdInHashBucket = 0;

		} else {
		    // the current hash bucket has no record any more, check its overflow bucket
		    overflowBucketIndexes[0] = (int) hashSector.getLong(curHashBucketId * HASH_BUCKET_SIZE + 48);
		    overflowBucketIndexes[1] = (int) hashSector.getLong(curHashBucketId * HASH_BUCKET_SIZE + 48+Long.BYTES);
		    curOverflowBucketId = overflowBucketIndexes[0];

		    if (curOverflowBucketId==0) {
			// if the current hash bucket has no overflow, go to the next hash bucket
			curHashBucketId++;
			curEntrieIdInHashBucket = 0;
		    } else {
			// if current hash bucket has overflow, check overflow records
			// return true if there is an unused record in the overflow
			if (overflowHasNext(true))
			    return true;
			// once all overflow records are covered, go to next hash bucket
			curRegionType = HASH_REGION;
			curHashBucketId++;
			curEntrieIdInHashBucket = 0;
		    }
		}
		
	    } while (curHashBucketId < maxNumHashBuckets );
	} 
	// Entered again after an overflow entry was returned, to continue within the same chain.
	if (curRegionType == OVERFLOW_REGION) {
	    if (overflowHasNext(false))
		return true;
	    else {
		curRegionType = HASH_REGION;

		// once all overflow records are covered, go to next hash bucket
		curHashBucketId++;
		curEntrieIdInHashBucket = 0;
		if (curHashBucketId==maxNumHashBuckets) {
		    iteratorIsFinished = true;
		    return false;
		} else
		    return hasNext();
	    }
	}

	iteratorIsFinished = true;
	return false;
    }
    
    /**
     * Overflow buckets come in pairs. The first holds four pairs; the second holds three pairs
     * plus links at 48 and 56 to the next pair, whose first link is 0 at the end.
     */
    private boolean overflowHasNext(boolean comingFromHashRegion) {
	long curKey;
	if (comingFromHashRegion) {
	    // from hash region is to ensure the first overflow entry is covered
	    curRegionType = OVERFLOW_REGION;
	    overflowIsChained = false;
	    curKey = overflowSector.getLong(curOverflowBucketId * OVERFLOW_BUCKET_SIZE);
	    curEntrieIdInOverflowBucket = 0;
	    if (curKey!= 0L)
		return true;
	    return false;
	} 

	int numOverflowEntries = overflowIsChained?
		CHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET: UNCHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET;
	if (!overflowIsChained && curEntrieIdInOverflowBucket == numOverflowEntries) {
	    // the current overflow bucket has no record, check its overflow bucket
	    overflowIsChained = true; 
	    curOverflowBucketId = overflowBucketIndexes[1];
	    curEntrieIdInOverflowBucket =0;
	}else if(overflowIsChained && curEntrieIdInOverflowBucket == numOverflowEntries) {
	    // still the current overflow bucket has no record, check its overflow bucket
	    overflowBucketIndexes[0] = (int) overflowSector.getLong(curOverflowBucketId * OVERFLOW_BUCKET_SIZE + 48);
	    overflowBucketIndexes[1] = (int) overflowSector.getLong(curOverflowBucketId * OVERFLOW_BUCKET_SIZE + 48+Long.BYTES);
	    overflowIsChained =false;
	    curEntrieIdInOverflowBucket = 0;
	    curOverflowBucketId=overflowBucketIndexes[0];
	}
	 curKey = overflowSector.getLong(curOverflowBucketId * OVERFLOW_BUCKET_SIZE 
		+ curEntrieIdInOverflowBucket * 16);
	 if (curKey!=0L)
	     return true;
	 else
	     return false;
    }

    @Override
    public Long next() {
	long curKey;

	// After exhaustion, -1 is returned instead of throwing NoSuchElementException.
	if (iteratorIsFinished)
	    return -1L;
	
	if (curRegionType == HASH_REGION) {
	    curKey = hashSector.getLong(curHashBucketId * HASH_BUCKET_SIZE + curEntrieIdInHashBucket * 16);
	    // The value is kept for getValByCurKey until the next call of next.
	    curValByKey = hashSector.getLong(curHashBucketId * HASH_BUCKET_SIZE + curEntrieIdInHashBucket * 16+Long.BYTES);
	    curEntrieIdInHashBucket++;
	    return curKey;
	} else if (curRegionType == OVERFLOW_REGION) {
	    curKey = overflowSector.getLong(curOverflowBucketId * OVERFLOW_BUCKET_SIZE 
		    + curEntrieIdInOverflowBucket * 16);
	    curValByKey = overflowSector.getLong(curOverflowBucketId * OVERFLOW_BUCKET_SIZE 
		    + curEntrieIdInOverflowBucket * 16+Long.BYTES);
	    curEntrieIdInOverflowBucket++;
	    return curKey;
	}
	return -1L;
    }
    
    public Long getValByCurKey() {
	return curValByKey;
    }

    @Override
    public void remove() {
	throw new UnsupportedOperationException();
    }
}
