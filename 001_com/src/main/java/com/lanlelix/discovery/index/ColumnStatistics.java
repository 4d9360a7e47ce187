/*
 * Holds a read-only snapshot of one column's index statistics, taken either from a live
 * ColumnIndex or from a saved index file. Both constructors fill the same fields and derive the
 * sampling flag the same way, and the getters only hand those values back.
 */
package com.lanlelix.discovery.index;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

public class ColumnStatistics {
	private long scannedNumEntries;
	private long trueNumEntries;
	private Long numNulls;
	private Long numDistinctEntries;
	private Long numUniqueEntries;
	private boolean isFromSampling;
	private String minStr;
	private String maxStr;
	private String modeStr;
	private Long modeFreq;
	private String delimiters;
	private long timeStamp;

	public ColumnStatistics(ColumnIndex columnIndex) {
		this.scannedNumEntries = columnIndex.getScannedNumEntries();
		this.trueNumEntries = columnIndex.getTrueNumEntries();
		this.numNulls = columnIndex.getNumNulls();
		// Both numDistinctWords and numDistinctEntries are the same
		this.numDistinctEntries = columnIndex.getNumDistinctWords();
		this.numUniqueEntries = columnIndex.getNumUniques();
		// Counts differ only when rows were skipped by sampling; for example, 1000 scanned of 5000
		// true rows gives true.
		this.isFromSampling = scannedNumEntries != trueNumEntries;
		this.minStr = columnIndex.getMin();
		this.maxStr = columnIndex.getMax();
		this.modeStr = columnIndex.getMode();
		this.modeFreq = columnIndex.getModeFreq();
		this.delimiters = columnIndex.getDelimiters();
		this.timeStamp = columnIndex.getTimeStamp();
	}

	/**
	 * If the file is missing, nothing is read: the counts stay 0, the Long and String fields stay
	 * null, and isFromSampling stays false.
	 */
	public ColumnStatistics(File indexFile) throws IOException {
		if (indexFile.exists()) {
			DataInputStream stream = new DataInputStream(new FileInputStream(indexFile));
			try {
			HashMap<String, String> props = new HashMap<String, String>();
			// The whole property block is read as one modified-UTF string, with one property per
			// line.
			String propsString = stream.readUTF();
			StringTokenizer st = new StringTokenizer(propsString, "\n");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				int index = token.indexOf(':');
				if (index != -1) {
					try {
						// Expects lines shaped "name : value". For "numNulls : 5" the colon is at
						// 9, so the name is chars 0-7 and the value starts at 11. A line too short
						// for these offsets throws and is skipped.
						props.put(token.substring(0, index - 1), token.substring(index + 2));
					} catch (StringIndexOutOfBoundsException e) {
						// Ignore this and don't add the malformed property
					}
				}
			}

			Boolean.parseBoolean(props.get("isTermMap"));
			this.scannedNumEntries = ColumnIndex.parseLong(props.get("scannedNumEntries"));
			this.trueNumEntries = ColumnIndex.parseLong(props.get("trueNumEntries"));
			this.numNulls = ColumnIndex.parseLong(props.get("numNulls"));
			String tmpString = props.get("numDistinctEntries");
			// An absent key or the literal text "null" leaves the count null instead of parsing
			// it.
			this.numDistinctEntries = (tmpString == null || tmpString.equals("null") ? null
					: ColumnIndex.parseLong(tmpString));
			tmpString = props.get("numUniqueEntries");
			this.numUniqueEntries = (tmpString == null || tmpString.equals("null") ? null
					: ColumnIndex.parseLong(tmpString));
			this.isFromSampling = scannedNumEntries != trueNumEntries;
			this.minStr = props.get("minString");
			this.maxStr = props.get("maxString");
			this.modeStr = props.get("modeString");
			this.modeFreq = ColumnIndex.parseLong(props.get("modeFrequency"));
			this.delimiters = props.get("delimiters");
			this.timeStamp = ColumnIndex.parseLong(props.get("timeStamp"));

			} finally {
				// Runs even when reading or parsing fails, so the stream is always released.
				stream.close();
			}
		}
	}

	public Long getScannedNumEntries() {
		return scannedNumEntries;
	}

	public Long getNumNulls() {
		return numNulls;
	}

	public Long getNumUniques() {
		return numUniqueEntries;
	}

	public Long getNumDistinctWords() {
		return numDistinctEntries;
	}

	public boolean isFromSampling() {
		return isFromSampling;
	}

	public String getMin() {
		return minStr;
	}

	public String getMax() {
		return maxStr;
	}

	public String getMode() {
		return modeStr;
	}

	public Long getModeFreq() {
		return modeFreq;
	}

	public String getDelimiters() {
		return delimiters;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
}
