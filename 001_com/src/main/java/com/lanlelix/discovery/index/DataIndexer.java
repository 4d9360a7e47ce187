package com.lanlelix.discovery.index;

import com.telrator.common.config.NewConfig;
import com.telrator.common.repository.DiscoveryDataObject;
import com.telrator.data.Value;
import com.telrator.data.internal.FloatingPointValue;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Table;
import com.lanlelix.discovery.DiscoveryManager;
import com.lanlelix.discovery.ex.DiscoveryFatalOutOfMemoryException;
import com.lanlelix.discovery.ex.DiscoveryOutOfMemoryException;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;
import com.lanlelix.discovery.logging.DiscoveryLogger;
import com.lanlelix.discovery.util.ScanRate;
import com.lanlelix.discovery.util.TermRecord;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds per-column term indexes from scanned rows. Words are buffered in one TermRecord per
 * column and interned in blocks of TERM_CHUNK_SIZE rows. Sampling, data domain detection and a
 * table image of word hashes are optional.
 */
public class DataIndexer implements DataScannerPlugin {

	private static DiscoveryLogger logger = DiscoveryLogger.getLogger(DataIndexer.class);

	/**
	 * Capacity of each column's word buffer, and also the number of rows in each interned block.
	 */
	public static final int TERM_CHUNK_SIZE = 1024;

	/**
	 * Static, so commit timings from every DataIndexer feed one shared rate.
	 */
	static ScanRate globalCommitScanRate = new ScanRate();

	private Table table;

	private ColumnIndex[] columnIndexes;

	private long taskId = -1;

	private long[] nullCounter;

	private TermRecord[] termRecords;

	private int termRecordBlockCounter; /* counts rows in the current term record block */

	private long scannedTotalRows;

	private ScanRate localCommitScanRate = new ScanRate();
	private long numCommittedColumns;

	private volatile boolean isCancelled;

	private boolean isPartitioned = false;

	/**
	 * Set when random sampling is performed
	 */
	private boolean useCISLocalSampling = false;
	private int sampleMode = 0; // 0 == percentage, 1 ==
								// sqrt
	private double sampleRatio;

	private long baseSampleThreshold = NewConfig
			.getInteger("/discovery/index/samplingSize");

	private Random randomGen;

	// File/file writer to store temp table image
	private File tableImgFile;
	// Counter for track which current chunk is
	private int chunkNumber;
	private DataOutputStream tableImgFileWriter;
	// Set to true if this server enabled
	// multicolumn key validation
	private boolean createTableImage = NewConfig
			.getBoolean("/discovery/relationship/multicolumnkey/allowMultiColumnKey");

	// if true, don't lowercase the words before adding them to the term index
	private boolean caseSensitive = NewConfig
			.getBoolean("/discovery/index/caseSensitive");

	// used for column data identification
	private DiscoveryDataObjectList dataDomains = null;
	// include are exclude the data domain detection
	private boolean enableDataDomains = NewConfig
			.getBoolean("/discovery/index/enableDataObjectDetection");
	// The column data chunk size for the detecting domain name to use
	private int DOMAIN_ANALYSIS_CHUNK_SIZE = NewConfig
			.getInteger("/discovery/index/dataObjectAnalysisSampleSize");
	@SuppressWarnings("unchecked")
	private ArrayList<String> colData[] = null;
	// only data type 267 (STRING) is analyzed
	private boolean dataDomainAnalysisDone = false;

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public void setDataDomains(DiscoveryDataObjectList dataDomains) {
		this.dataDomains = dataDomains;
	}

	@Override
	public void startDataScan(Table table, int chunkNumber, long startRow,
			boolean isPartitioned, int sampleMode, double sampleRatio) {
		if (logger.isDebug()) {
			logger.debug("Started scanning " + table.getPath());
		}
		this.chunkNumber = chunkNumber;
		this.table = table;
		this.isPartitioned = isPartitioned;

		// A negative ratio turns local sampling off. The stored ratio is then clamped to 0..1, and
		// both negative and above-one values become 1.0.
		useCISLocalSampling = sampleRatio >= 0;
		this.sampleMode = sampleMode;
		sampleRatio = sampleRatio > 1.0 ? 1.0
				: (sampleRatio < 0 ? 1.0 : sampleRatio);
		this.sampleRatio = sampleRatio;
		scannedTotalRows = 0;
		randomGen = new Random(System.currentTimeMillis());

		// clear the data array of each column
		if (colData != null) {
			for (int indx = 0; indx < colData.length; indx++) {
				ArrayList<String> col = colData[indx];
				if (col != null) {
					col.clear();
				}
				colData[indx] = null;
			}
			colData = null;
		}

		// Non-partitioned scans start from cleared indexes
		loadColumnIndexes(!isPartitioned);

		termRecords = new TermRecord[columnIndexes.length];
		for (int i = 0; i < columnIndexes.length; i++) {
			termRecords[i] = columnIndexes[i].getTermContainer()
					.createTermRecordForCommit(TERM_CHUNK_SIZE);
			termRecords[i].begPos = 0;
			termRecords[i].wordsLength = 0;
			termRecords[i].wordsHashed = true;
			termRecords[i].needStringConvertedToNumber = columnIndexes[i]
					.getSingleColumnType() == 263
					|| columnIndexes[i].getSingleColumnType() == 265
					|| columnIndexes[i].getSingleColumnType() == 264;
		}
		termRecordBlockCounter = 0;

		// Create table image folder
		if (createTableImage) {
			createTableImageDir(startRow);
		}
		nullCounter = new long[columnIndexes.length];

	}

	private void createTableImageDir(long startRow) {
		// If startRow i.e. start scanning index for this table is equal zero
		// We need create new image file
		if (startRow == 0L) {
			// The first chunk writes <name>.tableImg. Later chunks add _<chunkNumber>, so each
			// chunk gets its own file in the table's id directory.
			tableImgFile = new File(new File(
					DiscoveryManager.Provider.getInstance().getIndexManager()
							.getIndexDirectory(),
					Integer.toString(table.getId())), table.getName()
					+ ".tableImg");
		} else {
			// If start row already was set we create temp img file with chunk
			// name
			tableImgFile = new File(new File(
					DiscoveryManager.Provider.getInstance().getIndexManager()
							.getIndexDirectory(),
					Integer.toString(table.getId())), table.getName() + "_"
					+ chunkNumber + ".tableImg");
		}
		try {
			tableImgFileWriter = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(tableImgFile)));
		} catch (IOException e) {
			throw new DiscoveryRuntimeException(e);
		}
	}

	/**
	 * Pins the indexes for this task. With clearIndexes set, an out-of-memory on clear reclaims
	 * the needed bytes and retries the same column, repeating until the clear succeeds.
	 * Cancellation is checked only after a successful clear.
	 */
	private void loadColumnIndexes(boolean clearIndexes) {
		IndexManager indexManager = DiscoveryManager.Provider.getInstance()
				.getIndexManager();

		Column[] columns = TableIndexer.columnsToIndex(table);

		columnIndexes = indexManager.pinColumnIndexes(taskId, table, columns);

		// Set delimiters for all indexes of the table
		for (int indx = 0; indx < columns.length; indx++) {
			String delimiters = (String) columns[indx]
					.getAttribute("delimiter");
			// A null or empty delimiter attribute leaves the index's own delimiter setting.
			if ((delimiters != null) && (delimiters.length() > 0)) {
				columnIndexes[indx].setDelimiters(delimiters);
			}
		}

		if (clearIndexes) {
			MemoryToken token = new MemoryToken();
			for (int i = 0; i < columnIndexes.length; i++) {
				try {
					columnIndexes[i].clear();
				} catch (DiscoveryOutOfMemoryException ex) {
					indexManager.reclaimMemory(ex.getBytesNeeded(), token);
					i--;
					continue;
				}
				if (isCancelled) {
					return;
				}
			}
		}
	}

	/**
	 * Turns a value into term text, so 5.0 becomes "5". A null value always becomes the empty
	 * string, overriding any conversion.
	 */
	public static String valueToString(Value val) {
		String str = val.toString();

		if (val instanceof FloatingPointValue) {
			// Special Case of Double as the toString()
			// has a .0 appended at the end
			if (str.endsWith(".0")) {
				str = str.replace(".0", "");
			}
		}

		if (val.isNull()) {
			str = "";
		}
		return str;
	}

	@Override
	public void scanRow(Value[] record, long currentRow) {
		int i;
		// Need do sampling here, before send stats to CIS
		if (useCISLocalSampling) {
			// Percentage mode keeps a row with probability sampleRatio. Sqrt mode keeps every row
			// below baseSampleThreshold, then keeps rows with probability base / (2 * currentRow):
			// a base of 1000 at row 5000 gives 0.1. Partitioned scans always use the ratio.
			if (!isPartitioned) {
				if (sampleMode == 0) {
					if (randomGen.nextDouble() > sampleRatio)
					{
						return;
					}
				} else {
					// Sqrt Sampling
					double threshold = 1.0;
					if (currentRow < baseSampleThreshold) {
						threshold = 1.0;
					} else {
						threshold = ((double) baseSampleThreshold)
								/ (currentRow * 2);
					}
					if (randomGen.nextDouble() > threshold) {
						return;
					}
				}
			} else // partitioned
			{
				if (randomGen.nextDouble() > sampleRatio) {
					return;
				}
			}
		}

		if (columnIndexes == null) {
			loadColumnIndexes(false);
		}

		// check to see if this column is a candidate for data domain detection
		if (enableDataDomains && !dataDomainAnalysisDone && (colData == null)) {
			// allocate the array of array object lists the same size as number
			// of columns
			colData = new ArrayList[record.length];
			for (int i1 = 0; i1 < record.length; i1++) {
				colData[i1] = null;
			}
		}

		// record must hold one value per column index, in the same order.
		int[] rowWords = new int[record.length];
		for (i = 0; i < record.length; i++) {
			String str = valueToString(record[i]);
			// If column is a candidate for data domain analysis, then fill the
			// temp data list
			if (enableDataDomains && !dataDomainAnalysisDone
					&& !columnIndexes[i].isDelimited()
					&& record[i].getBaseType() == 267) {
				// lazy allocation
				ArrayList<String> currCol = colData[i];
				if (currCol == null) {
					currCol = new ArrayList(DOMAIN_ANALYSIS_CHUNK_SIZE);
					colData[i] = currCol;
				}
				currCol.add(str);
			}
			// Null values are still indexed, as the empty term.
			if (record[i].isNull()) {
				nullCounter[i]++;
			}
			if (columnIndexes[i].isDelimited()) {
				String[] s = columnIndexes[i].splitByDelimiters(str);
				// An empty split still adds one empty term, so every row contributes at least one
				// word to the column.
				if (s.length == 0) {
					s = new String[] { "" };
				}
				for (int elemIndex = 0; elemIndex < s.length; elemIndex++) {
					s[elemIndex] = caseSensitive ? s[elemIndex] : s[elemIndex]
							.toLowerCase();
					termRecords[i].words[termRecords[i].wordsLength] = s[elemIndex];
					termRecords[i].wordsHash[termRecords[i].wordsLength++] = TermRecord
							.hashWord(s[elemIndex]);
					rowWords[i]++;
					// Delimited values can fill the buffer mid-row, so it is interned as soon as
					// it is full. On out-of-memory, the words already added for this value are
					// dropped before rethrowing.
					if (termRecords[i].wordsLength == TERM_CHUNK_SIZE) {
						try {
							columnIndexes[i].getTermContainer().internWords(
									termRecords[i]);
						} catch (DiscoveryOutOfMemoryException ex) {
							termRecords[i].wordsLength = Math.max(0,
									termRecords[i].wordsLength
											- (elemIndex + 1));
							throw ex;
						}
						termRecords[i].begPos = 0;
						termRecords[i].wordsLength = 0;
						rowWords[i] = 0;
					}
				}
			} else {
				// If data domains have been enabled, and we have interned the
				// words once for each column, then process the future text as
				// per each columns data domain name, if we have a good domain
				// name.
				if (enableDataDomains && dataDomainAnalysisDone
						&& columnIndexes[i].getDataDomainName() != null) {
					// After analysis, values of a column with a domain name are indexed in that
					// domain's canonical form. Without dataDomains they stay unchanged.
					str = (dataDomains != null) ? dataDomains
							.getCanonicalDataForm(str, columnIndexes[i]
									.getDataDomainName()) : str;
				}
				str = caseSensitive ? str : str.toLowerCase();
				termRecords[i].words[termRecords[i].wordsLength] = str;
				termRecords[i].wordsHash[termRecords[i].wordsLength++] = TermRecord
						.hashWord(str);
				rowWords[i] = 1;
			}
		}
		termRecordBlockCounter++;
		scannedTotalRows++;

		if (isCancelled)
			return;

		// Check for enough rows scanned to analyze the data domains and
		// reload the canonical indexes
		if (!loadCanonicalIndexes(false)) {
			// False only on cancellation during analysis; the block is then not flushed.
			return;
		}

		// Once a block reaches TERM_CHUNK_SIZE rows, every column is interned. If one fails with
		// out-of-memory, the current row's words are removed from every column's buffer and both row counters
		// go back one before the exception propagates.
		if (termRecordBlockCounter == TERM_CHUNK_SIZE) {
			for (int i1 = 0; i1 < record.length; i1++) {
				if (isCancelled)
					return;

				try {
					columnIndexes[i1].getTermContainer().internWords(
							termRecords[i1]);
					continue;
				} catch (DiscoveryOutOfMemoryException ex) {
					// Rollback the current row
					for (int j = 0; j < record.length; j++) {
						termRecords[j].wordsLength -= rowWords[j];
					}
					termRecordBlockCounter--;
					scannedTotalRows--;
					throw ex;
				}
			}
			// Written only after all columns were interned, from the hashes still held in the
			// buffers.
			if (createTableImage) {
				try {
					writeToFile(termRecords, termRecordBlockCounter);
				} catch (IOException e) {
					throw new DiscoveryRuntimeException(e);
				}
			}
			termRecordBlockCounter = 0;
			for (int i2 = 0; i2 < record.length; i2++) {
				termRecords[i2].begPos = 0;
				termRecords[i2].wordsLength = 0;
			}
		}
	}

	/*
	 * After data row scans have reached a certain limit, analyze the data to
	 * find the data domain name that best matches each column. Only string
	 * columns are analyzed.
	 */
	private boolean loadCanonicalIndexes(boolean flush) {
		// Check each column array list. If the list is sufficiently filled,
		// then try to make a consensus decision among the known data
		// domains.
		if (enableDataDomains
				&& !dataDomainAnalysisDone
				&& (flush || scannedTotalRows >= DOMAIN_ANALYSIS_CHUNK_SIZE)) {
			// Each kept column is matched once. A column that gets a domain name has its index
			// cleared and its buffer refilled from every value kept since the scan started, now in
			// canonical form.
			for (int i2 = 0; colData != null && i2 < colData.length; i2++) {
				if (colData[i2] != null) {
					if (isCancelled)
						return false;
					// determine the data domain name for the column data
					String domainName = getDataDomainName(i2);
					if (domainName != null) {
						// empty any current term records for the column,
						// if any
						columnIndexes[i2].setDataDomainName(domainName);
						columnIndexes[i2].clear();
						termRecords[i2].begPos = 0;
						termRecords[i2].wordsLength = 0;

						// Also here we can check if user has canceled task
						// before work will be started
						if (isCancelled) {
							return false;
						}
						// go through the column data again.
						for (String col : colData[i2]) {
							if (col != null) {
								String str = (dataDomains != null) ? dataDomains
										.getCanonicalDataForm(col, domainName)
										: col;
								str = caseSensitive ? str : str.toLowerCase();
								if (termRecords[i2].wordsLength == TERM_CHUNK_SIZE) {
									columnIndexes[i2].getTermContainer().internWords(
											termRecords[i2]);
									termRecords[i2].begPos = 0;
									termRecords[i2].wordsLength = 0;
								}
								termRecords[i2].words[termRecords[i2].wordsLength] = str;
								termRecords[i2].wordsHash[termRecords[i2].wordsLength++] = TermRecord
										.hashWord(str);
							}
						}
					}
				}
			}
			// Set even when no column gets a domain, so analysis never repeats. The kept values
			// are then released. Returning false on cancellation leaves this flag unset.
			dataDomainAnalysisDone = true;
			// destroy the original ArrayList content of each column, if any and
			// de-reference
			if (colData != null) {
				for (int indx = 0; indx < colData.length; indx++) {
					ArrayList<String> col = colData[indx];
					if (col != null) {
						col.clear();
					}
					colData[indx] = null;
				}
			}
			colData = null;

		}
		return true;
	}

	/**
	 * Counts full regex matches per enabled domain, and a value matching several domains counts
	 * for each. The domain with the most matches wins, with ties going to the first one counted.
	 * It is accepted only if it matched at least 90% of the kept values, nulls included: 1000
	 * values need 900 matches.
	 */
	private String getDataDomainName(int colIndex) {
		// if we have enough rows in the analysis data of each column, check it
		// against each signature of the known data domains, if any
		if (colData != null && colIndex >= 0 && colIndex < colData.length
				&& colData[colIndex] != null && dataDomains != null) {
			ArrayList<String> col = colData[colIndex];
			// count how many a particular data domain type matched the text
			LinkedHashMap<String, Integer> matchesMap = new LinkedHashMap<String, Integer>();
			for (String str : col) {
				if (str == null) {
					continue;
				}
				for (int i = 0; i < dataDomains.size(); i++) {
					DiscoveryDataObject ddo = dataDomains.get(i);
					if (ddo.isEnabled()) {
						Pattern regEx = dataDomains.getPattern(i);
						if (regEx != null) {
							Matcher matcher = regEx.matcher(str);
							if (matcher.matches()) {
								Integer count = matchesMap.get(ddo.getName());
								matchesMap
										.put(
												ddo.getName(),
												new Integer(
														(count == null) ? 1
																: ++count));
							}
						}
					}
				}
			}
			// Select a data domainName with the most matches, but only accept it
			// if at least 90% of the values matched the same domain name
			String domainName = null;
			int maxMatchCount = 0;
			for (String key : matchesMap.keySet()) {
				Integer value = matchesMap.get(key);
				if (value != null && value > maxMatchCount) {
					domainName = key;
					maxMatchCount = value;
				}
			}
			if (maxMatchCount >= col.size() * .9) {
				return domainName;
			}
		}
		return null;
	}

	/**
	 * Writes the block row by row, one long hash per column: 3 columns and 1024 rows give 3072
	 * longs, or 24576 bytes.
	 */
	private void writeToFile(TermRecord[] termRecords, int wordsLength)
			throws IOException {
		for (int i = 0; i < wordsLength; i++) {
			for (int j = 0; j < termRecords.length; j++) {
				tableImgFileWriter.writeLong(termRecords[j].wordsHash[i]);
			}
		}
	}

	/**
	 * Runs any pending domain analysis, flushes the last partial block, closes the table image and
	 * commits every column with its entry and null counts.
	 */
	@Override
	public void endDataScan(State state, long totalRows) {
		IndexManager indexManager = DiscoveryManager.Provider.getInstance()
				.getIndexManager();

		// Unpin these indexes unless memory ran out
		boolean doUnpin = true;
		try {
			if (termRecords != null && columnIndexes != null) {

				// Actually analyze the data rows and then clear the temp data
				if (!loadCanonicalIndexes(true)) {
					return;
				}

				int i = 0;
				for (i = 0; i < termRecords.length; i++) {
					try {
						if (termRecords[i].wordsLength > 0) {
							columnIndexes[i].getTermContainer().internWords(
									termRecords[i]);
						}
					} catch (DiscoveryOutOfMemoryException e) {
						// Asks for the failed bytes times the number of columns still to intern,
						// so 10 columns failing at index 4 ask for six times the bytes. It then
						// retries once, and a second failure propagates.
						indexManager.reclaimMemory(e.getBytesNeeded()
								* (termRecords.length - i), new MemoryToken());
						// Retry after reclaiming memory
						columnIndexes[i].getTermContainer().internWords(
								termRecords[i]);
					}
				}

				if (createTableImage) {
					try {
						if (termRecordBlockCounter > 0) {
							writeToFile(termRecords, termRecordBlockCounter);
						}
						tableImgFileWriter.close();
					} catch (IOException e) {
						throw new DiscoveryRuntimeException(e);
					}
				}

				// Temp word records are no longer necessary
				termRecordBlockCounter = 0;
				for (i = 0; i < termRecords.length; i++) {
					termRecords[i].markForCommit();
					termRecords[i].begPos = 0;
					termRecords[i].wordsLength = 0;
				}

				if (isCancelled) {
					return;
				}
				// A scan that sampled no rows wrote no hashes, so its image is scheduled for
				// deletion.
				if (createTableImage && scannedTotalRows == 0) {
					DiscoveryManager.Provider.getInstance().getIndexManager()
							.deleteEventually(tableImgFile);
				}
				long scanTime = System.currentTimeMillis();
				for (i = 0; i < termRecords.length; i++) {
					ColumnIndex index = columnIndexes[i];
					if (index != null) {
						// totalRows counts every row seen and scannedTotalRows only the sampled
						// ones; ColumnStatistics treats any difference as sampling.
						index.incrNumEntries(totalRows, scannedTotalRows);
						index.incrNumNulls(nullCounter[i]);
						index.optimizeForIterating();
						index.commit(termRecords[i]);
						++numCommittedColumns;
						long curTime = System.currentTimeMillis();
						localCommitScanRate.addScanSample(curTime - scanTime,
								1);
						globalCommitScanRate.addScanSample(curTime - scanTime,
								1);
						scanTime = curTime;

						if (isCancelled)
							return;
					}
				}
			}
		} catch (DiscoveryOutOfMemoryException ex) {
			// An ordinary out-of-memory leaves the indexes pinned, while a fatal one unpins them
			// before rethrowing.
			doUnpin = false;
			throw ex;
		} catch (DiscoveryFatalOutOfMemoryException ex2) {
			doUnpin = true;
			throw ex2;
		} finally {
			if (doUnpin && createTableImage && tableImgFileWriter != null) {
				try {
					tableImgFileWriter.close();
				} catch (IOException e) {
					// nothing more can be done with the image here
				}
			}
			if (doUnpin && columnIndexes != null) {
				indexManager.unpinColumnIndexes(taskId, columnIndexes);
			}
		}
		if (logger.isDebug()) {
			if (isCancelled) {
				logger.debug("Cancelled scan of " + table.getPath());
			} else {
				switch (state) {
				case SUCCESS:
					logger.debug("Finished scanning " + table.getPath());
					break;
				case CANCELLED:
					logger.debug("Cancelled scan of " + table.getPath());
					break;
				case FAILED:
					logger.debug("Failed scanning " + table.getPath());
					break;
				}
			}
		}
	}

	@Override
	public long timeRemainingMillis(int numColumns, long chunkSize) {

		long millis = 0;

		// Local timings are used once this instance has committed a column. Before that, the
		// shared global rate is used with nothing committed yet.
		if (localCommitScanRate != null && localCommitScanRate.getSampleSize() > 0) {
			millis += localCommitScanRate.calcRemainingTime(
					numCommittedColumns, numColumns);
		} else {
			// use global accounting then
			millis += globalCommitScanRate.calcRemainingTime(0, numColumns);
		}
		return millis;
	}

	@Override
	public void cancel() {
		isCancelled = true;
	}
}
