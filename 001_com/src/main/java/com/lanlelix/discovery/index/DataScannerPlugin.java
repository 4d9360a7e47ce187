package com.lanlelix.discovery.index;

import com.telrator.data.Value;
import com.telrator.server.repository.Table;

/**
 * DataScannerPlugin is an interface for data scanning plugins. Each
 * plugin needs to implement this interface to get scanned data. 
 * 
 */
public interface DataScannerPlugin {
	/**
	 * This state defines what state the scanning is officially ending with. It
	 * can be used for cleanup or statistics purposes to categorize the scan
	 * states:
	 * <ul>
	 * <li>success</li>
	 * <li>failure</li>
	 * <li>canceled</li>
	 * </ul>
	 * 
	 */
	public enum State {
		SUCCESS, CANCELLED, FAILED
	};

	/**
	 * Starts a scan of a source.
	 * 
	 * @param table
	 * @param chunkNumber
	 * @param startRow
	 * @param isPartitioned
	 * @param sampleMode
	 * @param sampleRatio
	 */
	public void startDataScan(Table table, int chunkNumber,
							  long startRow, boolean isPartitioned,
							  int sampleMode, double sampleRatio);

	/**
	 * DataIndexer expects startDataScan first, because that sets up the per-column buffers this
	 * call fills.
	 */
	public void scanRow(Value[] rows, long currentRow);

	public void endDataScan(State state, long totalRows);

	public long timeRemainingMillis(int numColumns, long chunkSize);

	/**
	 * In DataIndexer this only sets a flag, so work stops at the next check rather than at once.
	 */
	public void cancel();
}
