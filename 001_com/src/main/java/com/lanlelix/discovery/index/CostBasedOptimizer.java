/*
 * Implements the scanner callbacks without acting on them: the start, row, end and cancel calls
 * all return at once, and no state is kept.
 */
package com.lanlelix.discovery.index;

import com.telrator.data.Value;
import com.telrator.server.repository.Table;

public class CostBasedOptimizer implements DataScannerPlugin {

	@Override
	public void startDataScan(Table table, int chunkNumber,
			long startRow, boolean isPartitioned,
			int sampleMode, double sampleRatio) {
	}

	@Override
	public void scanRow(Value[] record, long currentRow) {
		// Nothing for now.
	}

	@Override
	public void endDataScan(State state, long totalRows) {
	}

	@Override
	public long timeRemainingMillis(int numColumns, long chunkSize) {
		// Always reports no time left.
		return 0;
	}

	@Override
	public void cancel() {
	}
}
