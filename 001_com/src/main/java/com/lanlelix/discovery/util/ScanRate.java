package com.lanlelix.discovery.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Rolling window of the last 100 samples. It keeps running sums so the average never needs a scan
 * of the arrays.
 */
public class ScanRate
{
	// Keep history of scan rates over time so that we can calculate an
	// average rate with which to measure performance. We calculate the
	// remaining time based on the current rate.
	private static final int SCAN_RATE_HISTORY_SIZE = 100;
	private long[] scanRateMillis = new long[SCAN_RATE_HISTORY_SIZE];
	private long[] scanRateRowCount = new long[SCAN_RATE_HISTORY_SIZE];
	private AtomicLong scanRateMillisSum = new AtomicLong();
	private AtomicLong scanRateRowCountSum = new AtomicLong();
	private AtomicLong scanRateIndex = new AtomicLong();

	public void addScanSample (long millis, long rowCount)
	{
		// keep running sums for averaging
		// add the new sample and drop the one it replaces in the history.
		int index = (int)(scanRateIndex.getAndIncrement() % SCAN_RATE_HISTORY_SIZE);
		// The slot's old value must be subtracted before the writes below replace it, or the sums
		// drift.
		scanRateMillisSum.addAndGet(millis - scanRateMillis[index]);
		scanRateRowCountSum.addAndGet(rowCount - scanRateRowCount[index]);
		scanRateMillis[index] = millis;
		scanRateRowCount[index] = rowCount;
	}
	
	/**
	 * @param currentRow
	 * @param totalRows
	 * @return the calculated remaining time in millis.
	 */
	public long calcRemainingTime (long currentRow, long totalRows)
	{
		if (currentRow > totalRows)
			return 0;
		
		long remainingTime = 0;
		long index = scanRateIndex.get();
		long millisSum = scanRateMillisSum.get();
		long rowCountSum = scanRateRowCountSum.get();
		// With no samples or zero rows yet, 0 is returned instead of dividing by zero.
		if (index > 0 && rowCountSum > 0) {
			// average rate taken from the running sums rather than from each entry.
			long remainingRows = totalRows - currentRow;
			// Multiply before dividing to keep precision. Example: 5000 ms over 1000 rows with
			// 2000 rows left gives 10000 ms.
			remainingTime = (millisSum * remainingRows) / rowCountSum;
		}
		return remainingTime;
	}
	
	public int getSampleSize ()
	{
		long index = scanRateIndex.get();
		// Counts samples taken, capped at the window size of 100.
		return (int)(index < SCAN_RATE_HISTORY_SIZE ? index : SCAN_RATE_HISTORY_SIZE);
	}
}
