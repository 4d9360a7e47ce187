package com.lanlelix.discovery.util;

import com.lanlelix.discovery.DiscoveryManager;
import com.lanlelix.discovery.ex.DiscoveryFatalOutOfMemoryException;
import com.lanlelix.discovery.ex.DiscoveryOutOfMemoryException;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * TermMap data structure<br>
 * <br>
 * Memory usage analysis:<br>
 * <br>
 * roundToPow2(cnt) * 16 * 2 * 2 bytes
 * <br>
 */
public class TermMap implements TermSetTermMapInterface {

	/* static constants */

	public static final int HEADER_SIZE = 128;
	public static final int HASH_BUCKET_SIZE = 64;
	/**
	 * Overflow bucket, 64 bytes. A bucket in a parent's slot 0 holds four entries. A bucket in
	 * slot 1 holds three entries and two child bucket ids at bytes 48 and 56.
	 */
	public static final int OVERFLOW_BUCKET_SIZE = 64;
	public static final int NUM_LONGS_IN_HASH_BUCKET = HASH_BUCKET_SIZE / 8;
	public static final int NUM_LONGS_IN_OVERFLOW_BUCKET = OVERFLOW_BUCKET_SIZE / 8;
	public static final int NUM_HASH_ENTRIES_PER_BUCKET = 3;
	public static final int CHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET = 3;
	public static final int UNCHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET = 4;
	
	private static final long MEMORY_MAP_BYTES_THRESHOLD = 1024 * 4;  // if a map is less than 1 OS page, don't memory map it

	/**
	 * Header ids are long indexes, so the byte offset is id * 8: capacity sits at byte 24 and the
	 * magic number at byte 32. Only longs 1 to 8 are written.
	 */
	public static final int header_id_hashRegionSize = 1;
	public static final int header_id_overflowRegionSize = 2;
	public static final int header_id_capacity = 3;
	public static final int header_id_magicNumber = 4;
	public static final int header_id_numTotalInsertedEntries = 5;
	public static final int header_id_numDistinctEntries = 6;
	public static final int header_id_numUniqueEntries = 7;
	public static final int header_id_currentLargetFrequency = 8;

	public static final long DEFAULT_INITIAL_ENTRY_CAPACITY = 256;

	// file to store term set
	private static final String TERMS_FILE_EXTENSION = ".terms";
	private static final String COMMIT_MARKER_EXTENSION = ".commit";

	private static final int VERSION_NUMBER = 1;
	private static final long MAGIC_NUMBER = 45987423L;

	private static final long REHASH_MULTIPLE = 2;
	// controls when chained overflow bucket shall overflow
	private static final int TRIGGER_REHASH_REMAINING_NUM_OVERFLOW_BUCKETS = NUM_HASH_ENTRIES_PER_BUCKET - 1;

	private static final int ARCHBITS;

	static {
		// If neither property is set or parses as an int, the VM is taken as 32-bit, which turns
		// off memory mapping.
		int bits = 32;
		String[] props = { "sun.arch.data.model", "com.ibm.vm.bitmode" };
		for (String prop : props) {
			String value = System.getProperty(prop);
			if (value != null) {
				try {
					bits = Integer.parseInt(value);
					break;
				} catch (NumberFormatException ex) {
				}
			}
		}
		ARCHBITS = bits;
	}

	private static final boolean IS_RUNNING_ON_LINUX;

	static {
		String os = System.getProperty("os.name").toLowerCase();
		// True for any name containing "nix" or "nux", so Unix-named systems count here as well.
		IS_RUNNING_ON_LINUX = os.contains("nix") || os.contains("nux");
	}

	/* memory manager */
	private SimpleMemoryManager memoryManager;

	/** every term set file is tied to its column. */
	private File tableIndexDir;
	private String columnId;

	/**
	 * name of the term set file, for debugging purposes
	 */
	private File filePath;

	/** whether the map is currently open */
	private boolean isOpen = false;

	private boolean isClosedForWriting = false;
	private boolean isSuspended = false;
	private boolean isOutOfMemory = false;
	
	/**
	 * whether the map is memory mapped or not 
	 */
	private boolean isMapped = false; 

	ByteBuffer headerSector;
	private ReadWriteLock hashReadWriteLock;
	private Lock suspendedLock;
	private Condition suspendedCondition;

	private long capacity;

	long hashRegionSize;
	// numOverflowBuckets is dynamic
	long numHashBuckets;
	long hashRangeInABucket;
	// first region is hash region, second region is overflow region
	ByteBuffer hashSector;

	// overflowRegionSize grows over time
	AtomicLong overflowRegionSize;
	/**
	 * A rehash runs once the overflow region reaches the hash region size minus 128 bytes.
	 * Example: a 4096-byte region rehashes at 3968 bytes, after 62 overflow buckets, which leaves
	 * room for the bucket the next add may write just past the end.
	 */
	long rehashOverflowRegionSizeThreshold;

	ByteBuffer overflowSector;
	private boolean pageIsDirty;

	private AtomicLong numTotalInsertedEntries = new AtomicLong(0);
	private AtomicLong numDistinctEntries = new AtomicLong(0);
	private AtomicLong numUniqueEntries = new AtomicLong(0);

	// when insert a new entry to map, see if the frequency is
	// larger than the largest frquency seen in the map. Mode is the
	// term with the largest freuency
	private AtomicLong currentLargetFrequency = new AtomicLong(0);

	/**
	 * new terms map
	 * 
	 * @param tableIndexDir the dir where the files of term maps reside
	 * @param columnId identifier of the column in a table that is being indexed
	 */
	public TermMap(File tableIndexDir, String columnId) {
		this.tableIndexDir = tableIndexDir;
		this.columnId = columnId;

		memoryManager = MemoryManagerForTermSetTermMap.getInstance();
		hashReadWriteLock = new ReentrantReadWriteLock();
		suspendedLock = new ReentrantLock();
		suspendedCondition = suspendedLock.newCondition();

		isSuspended = false;
		isClosedForWriting = false;

	}

	/**
	 * new terms map with an initial entry capacity
	 * 
	 * @param tableIndexDir the dir where the files of term maps reside
	 * @param columnId identifier of the column in a table that is being indexed
	 * @param initialCapacity of entries
	 */
	public TermMap(File tableIndexDir, String columnId, long initialCapacity) {
		this.tableIndexDir = tableIndexDir;
		this.columnId = columnId;

		if (initialCapacity > DEFAULT_INITIAL_ENTRY_CAPACITY) {		// optimize by ANDing bits with ((initialCapacity - 1) << 1) 
			initialCapacity = nextPowerOfTwo(initialCapacity);
		}

		memoryManager = MemoryManagerForTermSetTermMap.getInstance();
		hashReadWriteLock = new ReentrantReadWriteLock();
		suspendedLock = new ReentrantLock();
		suspendedCondition = suspendedLock.newCondition();

		isSuspended = false;
		isClosedForWriting = false;
	}

	/**
	 * User should choose the power of 2 for an initial capacity.
	 */
	private static int nextPowerOfTwo(long start) {
		// Returns at least 2. For example, 300 gives 512 and 256 stays 256.
		int powerOfTwo = 2;
		while (powerOfTwo < start)
			powerOfTwo *= 2;

		return powerOfTwo;
	}

	/**
	 * open this file
	 * 
	 * @param initCapacity only used if the file does not exists 
	 */
	public void open(long initCapacity) {

		if (isOutOfMemory) {
			throw new DiscoveryFatalOutOfMemoryException();
		}

		// The unlocked check lets the common already-open case skip the lock; it is repeated under
		// the lock.
		if (isOpen) // test 1 for speed - otherwise contention on the lock
			return;

		suspendedLock.lock();
		try {
			checkSuspended();

			if (isOpen) // in case another thread got in and opened 
				return; 

			// the file's path
			filePath = findGoodFile();
			if (filePath.exists()) {

				if (filePath.length() == 0) { // empty file is removed before reading
					if (!filePath.delete()) {
						throw new IOException("Unable to delete file " + filePath);
					}
					createNewFile(filePath, initCapacity);
				} else {
					readFromOldFile();
				}

			} else {
				// create empty file
				createNewFile(filePath, initCapacity);
			}	

		} catch (IOException ex) {
			throw new DiscoveryRuntimeException(ex);
		} finally {
			suspendedLock.unlock();
		}
	}

	/**
	 * clears the map to zero entries.
	 * A commit marker file is written to inform later opens of the state of a TermMap.
	 */
	public void clear() {
		suspendedLock.lock();
		try {
			checkSuspended();

			// An open, empty map is already clear.
			if (getNumTotalInsertedEntries() == 0 && isOpen)
				return;

			/*
			 * We must release the memory the map was holding to avoid double-counting it
			 * further below, and we must do it before we set isOpen = false, because
			 * memorySize() reports nothing for a map that is not open.
			 */			
			if (!isClosedForWriting) {
				memoryManager.releaseMemory(memorySize(), false);
			}

			boolean useNextCommitFile = false;

			if (!filePath.delete()) {
				DiscoveryManager.Provider.getInstance().getIndexManager()
						.deleteEventually(filePath);
				useNextCommitFile = true;
			}

			isOpen = false;
			isClosedForWriting = false;

			headerSector = null;
			hashSector = null;
			overflowSector = null;

			// When the old file could not be deleted, the new empty map takes the next commit file
			// name instead of reusing that file.
			if (useNextCommitFile) 
				createNewFile(nextCommitFile(filePath), DEFAULT_INITIAL_ENTRY_CAPACITY);
			else
				open(DEFAULT_INITIAL_ENTRY_CAPACITY);

			writeCommitMarker();

		} catch (IOException ex) {
			throw new DiscoveryRuntimeException(ex);
		} finally {
			suspendedLock.unlock();
		}
	}

	/**
	 * @return whether the map should be memory mapped.
	 * It is not memory mapped on Linux, on 32-bit VMs, or if it is less than a page in size.
	 */
	private boolean toBeMapped() {
		// Mapping is used only on 64-bit VMs not detected as Linux, and only for hash regions of
		// at least 4096 bytes, that is, a capacity of 256 or more.
		return !IS_RUNNING_ON_LINUX && ARCHBITS == 64 && hashRegionSize >= MEMORY_MAP_BYTES_THRESHOLD;
	}

	/**
	 * Is this map memory mapped?
	 * 
	 * @return whether the map has been memory mapped
	 */
	public boolean isMemoryMapped() {
		return isMapped;
	}
	
	/**
	 * get the memory size of this map in bytes (hash region plus overflow region)
	 */
	public long memorySize() {
		long numBytes = 0;
		// Counts only the hash and overflow regions, which are the same size. A closed map counts
		// 0, so memory must be released before isOpen is cleared.
		if (isOpen)
			numBytes = 2 * hashRegionSize;
		return numBytes;
	}

	public void outOfMemory() {
		// Set before closing; open() throws while the flag stays set.
		isOutOfMemory = true;
		close();
	}

	/**
	 * closes the map if it is open and marks it suspended until {@link #resume()} is called.
	 */
	public void suspend() {

		suspendedLock.lock();
		try {
			if (isSuspended)
				return;

			if (isOpen) {
				close();
			}

			isSuspended = true;

		} finally {
			suspendedLock.unlock();
		}
	}

	private void checkSuspended() {
		// awaitUninterruptibly gives up suspendedLock while waiting and takes it back on wake-up,
		// and the loop checks the flag again each time.
		while (isSuspended) {
			suspendedCondition.awaitUninterruptibly();
		}
	}

	public void resume() {

		suspendedLock.lock();
		try {

			isSuspended = false;
			suspendedCondition.signalAll();
			// capacity is used only when no term file exists, so a reopened map keeps its stored
			// size.
			open(capacity);

		} finally {
			suspendedLock.unlock();
		}
	}


	/**
	 * Note: the method should be called with a lock held in
	 * the 'open' case
	 * 
	 * @throws IOException
	 */
	private void readFromOldFile() throws IOException {

		if (isOutOfMemory) {
			throw new DiscoveryRuntimeException("FatalOutOfMemoryException()");
		}

		// read stored header values from file
		try {

			DataInputStream stream = new DataInputStream(new FileInputStream(filePath));

			// The header is read first only to learn the region size and check the magic number,
			// because memory is charged before the sectors are mapped or loaded.
			int numLongs = HEADER_SIZE / 8;
			long[] longArray = new long[numLongs];

			try {
				for (int i = 0; i < numLongs; i++) {
					longArray[i] = stream.readLong();
				}
			} finally {
				stream.close();
			}

			hashRegionSize = longArray[header_id_hashRegionSize];
			capacity = longArray[header_id_capacity];

			long magicNumber = longArray[header_id_magicNumber];
			if (magicNumber != MAGIC_NUMBER) {
				throw new IllegalStateException("Invalid magic number '" + magicNumber
						+ "' in term set file " + filePath);
			}
			
			if (!memoryManager.allocateMemory(2 * hashRegionSize, false)) {
				throw new DiscoveryOutOfMemoryException(2 * hashRegionSize);
			}

			isMapped = toBeMapped();
			
			if (isMapped) {
				RandomAccessFile termMapFile = new RandomAccessFile(filePath, "rw");

				try {
					FileChannel termMapChannel = termMapFile.getChannel();
					// Mapped layout: the header at byte 0, the hash region at byte 128, and the
					// overflow region right after it, each region hashRegionSize bytes long.
					headerSector = termMapChannel.map(FileChannel.MapMode.READ_WRITE, 0, HEADER_SIZE);

					magicNumber = headerSector.getLong(32);
					if (magicNumber != MAGIC_NUMBER) {
						throw new DiscoveryRuntimeException("The file is corrupt!");
					}

					hashRegionSize = headerSector.getLong(8);
					overflowRegionSize = new AtomicLong(headerSector.getLong(16));					
					capacity = headerSector.getLong(24);
					numTotalInsertedEntries = new AtomicLong(headerSector.getLong(40));
					numDistinctEntries = new AtomicLong(headerSector.getLong(48));
					numUniqueEntries = new AtomicLong(headerSector.getLong(56));
					currentLargetFrequency = new AtomicLong(headerSector.getLong(64));

					hashSector = termMapChannel.map(FileChannel.MapMode.READ_WRITE, HEADER_SIZE, hashRegionSize);
					overflowSector = termMapChannel.map(FileChannel.MapMode.READ_WRITE,
							HEADER_SIZE + hashRegionSize, hashRegionSize);

				} finally {
					termMapFile.close();
				}
			} else {

				// A second stream is needed because the first one was closed after the header.
				// This one reads on past the header into the two regions.
				stream = new DataInputStream(new FileInputStream(filePath));

				numLongs = HEADER_SIZE / 8;
				longArray = new long[numLongs];

				for (int i = 0; i < numLongs; i++) {
					longArray[i] = stream.readLong();
				}

				hashRegionSize = longArray[header_id_hashRegionSize];
				overflowRegionSize = new AtomicLong(longArray[header_id_overflowRegionSize]);
				capacity = longArray[header_id_capacity];

				magicNumber = longArray[header_id_magicNumber];
				numTotalInsertedEntries = new AtomicLong(longArray[header_id_numTotalInsertedEntries]);
				numDistinctEntries = new AtomicLong(longArray[header_id_numDistinctEntries]);
				numUniqueEntries = new AtomicLong(longArray[header_id_numUniqueEntries]);
				currentLargetFrequency = new AtomicLong(longArray[header_id_currentLargetFrequency]);

				if (magicNumber != MAGIC_NUMBER) {
					throw new IllegalStateException("Invalid magic number '" + magicNumber
							+ "' in term set file " + filePath);
				}

				// The heap header is rebuilt from the fields just read instead of being copied
				// from the file.
				headerSector = ByteBuffer.allocate(HEADER_SIZE);
				writeFileHeaderToBuffer();
				
				hashSector = ByteBuffer.allocate((int) hashRegionSize);
				stream.read(hashSector.array());	// stream.read returns # of bytes read, but should read all if file not corrupt

				overflowSector = ByteBuffer.allocate((int) hashRegionSize);
				stream.read(overflowSector.array());
				
				stream.close();				
			}
			
		} catch (Throwable e) {
			throw e;
		}

		rehashOverflowRegionSizeThreshold = hashRegionSize - HEADER_SIZE;
		numHashBuckets = hashRegionSize / HASH_BUCKET_SIZE;
		// Splits the key space evenly across the buckets; add and getValByKey divide a key by this
		// value to get its bucket id.
		hashRangeInABucket = Long.MAX_VALUE / numHashBuckets;

		isOpen = true;
		isOutOfMemory = false;

		pageIsDirty = false;
	}

	/**
	 * creates the header, hash and overflow sectors for a new, empty map
	 * of the given capacity
	 * 
	 * Note: the method should be called with a lock held
	 * 
	 * @throws IOException
	 */
	private void createNewFile(File newFilePath, long initCapacity) throws IOException {

		// Two regions of capacity * 16 bytes each. The 128-byte header is not counted, which
		// matches memorySize(). Example: capacity 256 needs 8192 bytes.
		long requiredMemory = initCapacity * 2 * 8 * 2;
		
		if (!memoryManager.allocateMemory(requiredMemory, false)) {
			throw new DiscoveryOutOfMemoryException(requiredMemory);
		}

		filePath = newFilePath;

		capacity = initCapacity;

		// Each entry is a key long plus a frequency long. A 64-byte bucket holds three entries, so
		// the map has capacity / 4 buckets; for example, capacity 256 gives 64 buckets.
		hashRegionSize = initCapacity * 2 * 8;		// multiply by 2 because doubly long as hash and val
		numTotalInsertedEntries = new AtomicLong(0);
		numDistinctEntries = new AtomicLong(0);
		numUniqueEntries = new AtomicLong(0);
		currentLargetFrequency = new AtomicLong(0);

		overflowRegionSize = new AtomicLong(0);
		rehashOverflowRegionSizeThreshold = hashRegionSize - HEADER_SIZE;
		numHashBuckets = hashRegionSize / HASH_BUCKET_SIZE;
		hashRangeInABucket = Long.MAX_VALUE / numHashBuckets;

		boolean successfulCompletion = false;
		try {

			isMapped = toBeMapped();
			
			if (isMapped) {
				RandomAccessFile termMapFile = new RandomAccessFile(filePath, "rw");

				try {
					FileChannel termMapChannel = termMapFile.getChannel();
					headerSector = termMapChannel.map(FileChannel.MapMode.READ_WRITE, 0, HEADER_SIZE);
					hashSector = termMapChannel.map(FileChannel.MapMode.READ_WRITE, HEADER_SIZE, hashRegionSize);
					overflowSector = termMapChannel.map(FileChannel.MapMode.READ_WRITE,
							HEADER_SIZE + hashRegionSize, hashRegionSize);

				} finally {
					termMapFile.close();
				}

			} else {
				headerSector = ByteBuffer.allocate(HEADER_SIZE);
				hashSector = ByteBuffer.allocate((int) hashRegionSize);
				overflowSector = ByteBuffer.allocate((int) hashRegionSize);
			}

			successfulCompletion = true;			

		} finally {
			if (successfulCompletion)  {				
				writeFileHeaderToBuffer(); 

				// The sectors are set up before isOpen becomes true, so a failed mapping leaves
				// the map closed and without sectors.
				isOpen = true;

			} else {
				headerSector = null;
				hashSector = null;
				overflowSector = null;

				if (isOpen) { // something went wrong; above should not be allowed to open the map
					throw new IllegalStateException();
				}
			}

		}

		// the new file is 'dirty' until we flush/write it
		pageIsDirty = true;        

		isOutOfMemory = false;
	}

	/**
	 * save the current values to the appropriate header sector places
	 */
	void writeFileHeaderToBuffer() {

		headerSector.putLong(8, hashRegionSize);
		headerSector.putLong(16, overflowRegionSize.get());
		headerSector.putLong(24, capacity);
		headerSector.putLong(32, MAGIC_NUMBER);

		headerSector.putLong(40, numTotalInsertedEntries.get());
		headerSector.putLong(48, numDistinctEntries.get());
		headerSector.putLong(56, numUniqueEntries.get());
		headerSector.putLong(64, currentLargetFrequency.get());
	}

	/**
	 * writes _all_ header and load data to disk: a memory mapped map is forced,
	 * otherwise the data is written to the next commit file. The commit marker is then updated.
	 */
	public void flush() {
		writeFileHeaderToBuffer();
		File oldFile = null;

		try {
			
			// Mapped buffers write through to the file, so forcing them is enough. Heap buffers
			// must be written out in full to a new file.
			if (isMapped) {
				((MappedByteBuffer)headerSector).force();
				((MappedByteBuffer)hashSector).force();
				((MappedByteBuffer)overflowSector).force();
			} else {
		        // Each unmapped flush writes to the next commit file and then points filePath at
		        // it, so the file name advances with every flush.
		        File nextFile = nextCommitFile(filePath);
		        writeFile(nextFile);   
		        oldFile = filePath;
		        filePath = nextFile;
			}
			
	        // The marker is written after the data file, so it never names a file that has not
	        // been written yet. The previous file is deleted only once the marker names the new one.
	        writeCommitMarker();
	        if (oldFile != null && !oldFile.delete()) {
	        	DiscoveryManager.Provider.getInstance().getIndexManager()
	        			.deleteEventually(oldFile);
	        }

	        pageIsDirty = false;
	        
		} catch (IOException ex) {
			throw new DiscoveryRuntimeException(ex);
		}
	}	

	/**
	 * closes the map TODO: needs a lock!, and test for threads
	 */
	public void close() {
		// need to flush in case the map is open, but on disk
		if (pageIsDirty) {
			flush();
		}

		if (isOpen && !isClosedForWriting) {
			memoryManager.releaseMemory(memorySize(), false);
		}			

		isOpen = false;
		isClosedForWriting = false;
	}

	/**
	 * request that this term map be closed for writes only. 
	 * This method is different from close in that it allows this term map to be used by clients, while being closed for writes.
	 */
	public void closeForWriting() {
		// need to flush in case written to memory, but not on disk
		if (pageIsDirty)
			flush();

		if (isOpen && !isClosedForWriting) {

			// Memory is released once while the map stays open for reads. The flag stops a second
			// call from releasing it again.
			memoryManager.releaseMemory(memorySize(), false);

			isClosedForWriting = true;
		}
	}

	public boolean isOpen() {
		return isOpen;
	}

	public boolean isPageIsDirty() {
		return pageIsDirty;
	}

	/**
	 * Relies on array(), so it works only with heap buffers; flush calls it only when the map is
	 * not mapped.
	 */
	private void writeFile(File file) throws IOException {

		FileOutputStream stream = new FileOutputStream(file);

		try {
			stream.write(headerSector.array());
			stream.write(hashSector.array());
			stream.write(overflowSector.array());
		} finally {
			stream.close();
		}
	}

	// Read/Write Commit Marker
	private class FileNameStartsWith implements FilenameFilter {

		private String nameStratsWith;

		public FileNameStartsWith(String prefix) {
			nameStratsWith = prefix;
		}

		@Override
		public boolean accept(File dir, String name) {
			return (name.startsWith(nameStratsWith));
		}

	}
	
	/**
	 * Write the new commit marker for a new term set file.
	 * A commit message must always be written after a commit. It indicates that the given term set filed is 
	 * ready for loading to memory.
	 * 
	 * @throws IOException
	 */
	private void writeCommitMarker() throws IOException {
		String fileName = filePath.getName();

		String columnIdString = columnId;
		// The marker is the text between the end of columnId and the first '.', so columnId must
		// not contain a dot. Example: column "col" and file "colAB.terms" give marker "AB".
		String commitMarker = fileName.substring(columnIdString.length(), fileName.indexOf('.'));

		File commitMarkerFile = new File(tableIndexDir, columnId + COMMIT_MARKER_EXTENSION);

		// One byte per char, which is enough for the 'A' to 'Z' markers this class generates.
		byte[] byteBuf = new byte[commitMarker.length()];
		for (int i=0; i<commitMarker.length(); i++) {
			byteBuf[i] = (byte)commitMarker.charAt(i);
		}

		FileOutputStream stream = new FileOutputStream(commitMarkerFile);
		stream.write(byteBuf);
		stream.close();
	}

	/**
	 * get the commit marker of last time that term set file is written to disk. 
	 * 
	 * @return commitMarker, or null if there is no commit marker file
	 * @throws IOException
	 */
	private String readCommitMarker() throws IOException {

		String commitMarker;

		File commitMarkerFile = new File(tableIndexDir, columnId + COMMIT_MARKER_EXTENSION);
		if (commitMarkerFile.exists()) {
			byte[] byteBuf = new byte[100];

			FileInputStream stream = new FileInputStream(commitMarkerFile);
			int len = stream.read(byteBuf);
			stream.close();

			StringBuilder strBuf = new StringBuilder();
			for (int i=0; i<len; i++) {
				strBuf.append((char) byteBuf[i]);
			}
			commitMarker = strBuf.toString();
		} else {

			commitMarker = null;
		}

		return commitMarker;
	}

	/**
	 * First check content in the commit marker file, go to the term set file with that commit marker.
	 * Other term set files of the column are deleted. If no such file is found, the file with "A"
	 * as commit marker is used and a stale commit marker file is removed.
	 * 
	 * @return file for the term set to load
	 * @throws IOException
	 */
	private File findGoodFile() throws IOException {
		File goodFile = null;

		String commitMarker = readCommitMarker();

		String columnIdString = columnId;
		String[] allFiles = tableIndexDir.list(new FileNameStartsWith(columnIdString));

		for (String fileName : allFiles) {

			if (fileName.length() > columnIdString.length()) {

				char ch = fileName.charAt(columnIdString.length());

				// A digit, '.' or '_' right after columnId marks a file of another column with a
				// longer id, such as "col1" or "col_x" next to "col", so those files are left
				// alone.
				if (fileName.startsWith(columnIdString) 
						&& fileName.endsWith(TERMS_FILE_EXTENSION) 
						&& !Character.isDigit(ch) 
						&& ch != '.'
						&& ch != '_') {

					File indexFile = new File(tableIndexDir, fileName);

					// Every other term file of this column is deleted, so afterwards only the
					// committed one remains.
					if (fileName.equals(columnIdString + commitMarker + TERMS_FILE_EXTENSION)) {
						// if this is the one, do not delete, return it
						goodFile = indexFile;  // good file
					} else {
						if (!indexFile.delete()) {
							DiscoveryManager.Provider.getInstance().getIndexManager()
									.deleteEventually(indexFile);
						}
					}
				}				
			}	
		}

		// With no matching file, the "A" name is used, and a marker that names a missing file is
		// removed so that the two agree.
		if (goodFile == null) {

			// none of the TermMap files can be found so create a new one with A as commit mark
			goodFile = new File(tableIndexDir, columnIdString + "A" + TERMS_FILE_EXTENSION);			

			// if commit marker file is there, must kill it because none of the term set file same by the marker.
			File commitMarkerFile = new File(tableIndexDir, columnId + COMMIT_MARKER_EXTENSION);
			if (commitMarkerFile.exists()) {
				if (!commitMarkerFile.delete()) {
					throw new IOException("Unable to delete file: " + commitMarkerFile);
				}
			}
		}

		return goodFile;
	}

	/**
	 * get the term set file that follows the given one
	 * 
	 * @param currentFile given file
	 * @return the file in the same directory named with the next commit marker
	 */
	private File nextCommitFile(File currentFile) {

		String fileName = currentFile.getName();

		String columnIdString = columnId;
		String marker = fileName.substring(columnIdString.length(), fileName.indexOf('.'));

		String newMarker = nextCommitMarker(marker);

		return new File(currentFile.getParent(), columnIdString + newMarker + TERMS_FILE_EXTENSION);
	}

	/**
	 * get the next commit marker for the next term set file generated.
	 */
	private static String nextCommitMarker(String marker) {

		// Counts up over 'A' to 'Z': "A" becomes "B", "AZ" becomes "BA", and "ZZ" rolls over to
		// "AAA".
		int i;
		for (i=marker.length()-1; i>=0; i--) {
			char ch = marker.charAt(i);
			if (ch < 'Z') {
				break;
			}
		}

		// exit either at the last char that can be incremented, or -1 if all chars are 'Z'
		StringBuilder buf = new StringBuilder();
		if (i == -1) {   // overflow case: all chars at 'Z'
			for (i=0; i< marker.length()+1; i++) {
				buf.append('A');
			}
		} else {

			if (i > 0) {
				// get the starting chars that are unchanged so far
				buf.append(marker.substring(0, i)); 
			}

			buf.append((char)(marker.charAt(i) + 1));

			for (i=buf.length(); i<marker.length(); i++) {
				buf.append('A');
			}
		}

		return buf.toString();
	}

	@Override
	public TermRecord createTermRecordForCommit(int size) {
		return new TermRecord(size);
	}

	@Override
	public void internWords(TermRecord termRecord) {

		if (termRecord.wordsLength == 0)
			return;

		// Starts at begPos, so a record retried after an out-of-memory error skips the words
		// already counted.
		for (int r = termRecord.begPos; r < termRecord.wordsLength; ++r) {

			if (!termRecord.wordsHashed)
				termRecord.wordsHash[r] = TermRecord.hashWord(termRecord.words[r]);
			try {
				long freq = add(termRecord.wordsHash[r]);
				// add returns Long.MAX_VALUE only when this word's count has just passed the
				// largest frequency seen, which makes it the new mode. A tie does not change the
				// mode.
				if (freq == Long.MAX_VALUE) { // keep track of the new most frequent (mode) - 
					termRecord.modeStr = termRecord.words[r];	// if it becomes mode during this insert
				}

				// update the min
				if (termRecord.needStringConvertedToNumber) {
					// For numeric columns every non-empty word must parse as a double, or a
					// NumberFormatException leaves this method.
					if (!termRecord.words[r].equals("") && Double.parseDouble(termRecord.words[r]) < termRecord.minDouble) {
						termRecord.minStr = termRecord.words[r];
						termRecord.minDouble = Double.parseDouble(termRecord.words[r]);
					}	
				} else {
					// sometimes need to skip empty string for calculating min/max for string column
					if (termRecord.words[r].equals("")) {
						// The continue also skips the max update below, which ignores empty
						// strings anyway.
						continue;
					}

					if (termRecord.minStr == null) {
						termRecord.minStr = termRecord.words[r];
					} else if (termRecord.words[r].compareTo(termRecord.minStr) < 0) {
						termRecord.minStr = termRecord.words[r];	// lexically sorted	
					}
				}

				// update the max
				if (termRecord.needStringConvertedToNumber) {
					if (!termRecord.words[r].equals("") && Double.parseDouble(termRecord.words[r]) > termRecord.maxDouble) {
						termRecord.maxStr = termRecord.words[r];
						termRecord.maxDouble = Double.parseDouble(termRecord.words[r]);
					}	
				} else {
					if (termRecord.words[r].equals("")) {	
					} else {
						if (termRecord.maxStr == null) {
							termRecord.maxStr = termRecord.words[r];
						} else if (termRecord.words[r].compareTo(termRecord.maxStr) > 0) {
							termRecord.maxStr = termRecord.words[r]; // lexically greater
						}
					}
				}
			} catch (DiscoveryOutOfMemoryException ex) { // remember where to resume
				// Running out of memory happens in the rehash at the start of add, before word r
				// is counted, so resuming at r counts it exactly once.
				termRecord.begPos = r;
				throw ex;
			}
		}

		// Marks the record as fully interned, so calling this again adds nothing.
		termRecord.begPos = termRecord.wordsLength;

	}

	public void commit(TermRecord termRecord) {
		internWords(termRecord);
		flush();
	}

	/**
	 * @return the new frequency of the key, or Long.MAX_VALUE if the key became the most frequent one
	 */
	public long add(long key) {

		// needs to follow a lock protocol?
		if (overflowRegionSize.get() >= rehashOverflowRegionSizeThreshold) { /* TODO is that the best protocol? */
			rehash();
		}

		// Buckets are chosen by key range, not by modulo. With 64 buckets each one covers
		// Long.MAX_VALUE / 64 keys, so key 1 lands in bucket 0 and the largest keys land in the
		// last buckets.
		long hashRegionBucketId = key / hashRangeInABucket;

		long ans = hashRegionAdd((int) hashRegionBucketId, key, 1);

		if (ans > currentLargetFrequency.get()) {
			currentLargetFrequency.set(ans);
			return Long.MAX_VALUE;
		} else
			return ans;
	}

	private long addForRehash(long key, long inc) {

		long hashRegionBucketId = key / hashRangeInABucket;

		return hashRegionAdd((int) hashRegionBucketId, key, inc);
	}

	/**
	 * if key doesn't exist in the hash region, then put into hash region. 
	 * If full, check the overflow region for that key as well:
	 *  (1) if key found in the overflow region, increment frequency.
	 *  (2) if key does not exist in the overflow region, either go to a chained overflow bucket,
	 *  or put in one non-chained overflow bucket.
	 * 
	 * @return freqeuncy for the given key
	 */
	private long hashRegionAdd(int hashRegionBucketId, long key, long inc) {
		pageIsDirty = true;

		numTotalInsertedEntries.getAndAdd(inc);

		// Hash bucket layout, 64 bytes: three (key, frequency) pairs of 16 bytes at bytes 0, 16
		// and 32, then two overflow bucket ids at bytes 48 and 56. A key of 0 marks a free slot.
		for (int i = 0; i < NUM_HASH_ENTRIES_PER_BUCKET; ++i) {
			long curKey = hashSector.getLong(hashRegionBucketId * HASH_BUCKET_SIZE + i * 16);
			long curVal = hashSector
					.getLong(hashRegionBucketId * HASH_BUCKET_SIZE + i * 16 + 8);
			if (curKey == 0) { 
				// new entry, done!
				hashSector.putLong(hashRegionBucketId * HASH_BUCKET_SIZE + i * 16, key);
				hashSector.putLong(hashRegionBucketId * HASH_BUCKET_SIZE + i * 16 + 8, inc);

				numDistinctEntries.getAndIncrement();
				// During a rehash inc is a whole frequency, so only entries with frequency 1 count
				// as unique.
				if (inc == 1) {
					numUniqueEntries.getAndIncrement();
				}
				return inc;

			} else if (curKey == key) { // seen this term before

				if (curVal == 1) {
					numUniqueEntries.getAndDecrement(); // decrement unique entries since it'll no longer be unique
				}
				// increment the frequency
				long newVal = curVal + inc;
				hashSector.putLong(hashRegionBucketId * HASH_BUCKET_SIZE + i * 16 + 8, newVal);
				return newVal;
			}
		}

		// hash bucket is full, now chain to overflowing bucket
		int[] overflowBucketIndexes = new int[2];
		overflowBucketIndexes[0] = (int) hashSector.getLong(hashRegionBucketId * HASH_BUCKET_SIZE
				+ NUM_HASH_ENTRIES_PER_BUCKET * 16); // get the first entry in
		// the HS_CHAIN_POS
		// bucket
		overflowBucketIndexes[1] = (int) hashSector.getLong(hashRegionBucketId * HASH_BUCKET_SIZE 
				+ NUM_HASH_ENTRIES_PER_BUCKET * 16 + 8); // get the second entry in the HS_CHAIN_POS bucket

		int hashPos = hashRegionBucketId * HASH_BUCKET_SIZE + NUM_HASH_ENTRIES_PER_BUCKET * 16;
		return overflowAdd(hashPos, overflowBucketIndexes, key, inc);
	}

	/**
	 * find where to put this term in this bucket
	 * 
	 * 
	 * @param parentPos
	 *            (Type int): either a) position in the hash region from which the
	 *            given overflowBucket chained, or b) the position of a portion of
	 *            the overflow bucket that chains to this given overflowBucket. The
	 *            position is "positionInBucket" in the code, that means, if it is
	 *            a bucket position with bucket id K, parent position is (K *
	 *            NUM_LONGS_IN_OVERFLOW_BUCKET + 6) * 8.
	 * @param overflowBucketIndexes (Type int[]) indices to overflow buckets stored
	 *            in a long variable. These point to two separate buckets.
	 * @return frequency for the given key
	 */
	private long overflowAdd(int parentPos, int[] overflowBucketIndexes, long key, long inc) {
		boolean traverseNextBucket=true; 

		boolean updateOverflowChained = false;

		do {		
			traverseNextBucket = false;
			// Slot 0 is tried before slot 1, and a zero id ends the scan at this level, since
			// slots are linked in that order and id 0 is never allocated.
			for (int counter=0; counter<2 && overflowBucketIndexes[counter]!=0; counter++) {

				int bucketIdInOverflow = overflowBucketIndexes[counter];

				boolean chained = counter == 1;					
				int numOverflowEntries;

				if (chained) {
					numOverflowEntries = CHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET;
				} else {
					numOverflowEntries = UNCHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET;
				}

				for (int i = 0; i < numOverflowEntries; ++i) {
					long curKey = overflowSector.getLong(bucketIdInOverflow
							* OVERFLOW_BUCKET_SIZE + i * 16);
					long curVal = overflowSector.getLong(bucketIdInOverflow
							* OVERFLOW_BUCKET_SIZE + i * 16 + 8);

					if (curKey == 0) {
						// new entry, done!
						overflowSector.putLong(bucketIdInOverflow * OVERFLOW_BUCKET_SIZE + i
								* 16, key);
						overflowSector.putLong(bucketIdInOverflow * OVERFLOW_BUCKET_SIZE + i
								* 16 + 8, inc);

						numDistinctEntries.getAndIncrement();
						if (inc == 1) {
							numUniqueEntries.getAndIncrement();
						}
						return inc;
					} else if (curKey == key) { // seen this one before

						if (curVal == 1) {
							numUniqueEntries.getAndDecrement(); // decrement unique entries
							// since it'll no longer be
							// unique
						}
						// increment the frequency
						long newVal = curVal + inc;
						overflowSector.putLong(bucketIdInOverflow * OVERFLOW_BUCKET_SIZE + i
								* 16 + 8, newVal);

						return newVal;
					}
				}

				// A full chained bucket is followed through its two child ids at bytes 48 and 56,
				// which replace the current pair. An unchained bucket has no links because its
				// fourth entry fills those bytes.
				if (chained) {
					traverseNextBucket = true;                    

					updateOverflowChained = true;
					parentPos = bucketIdInOverflow * OVERFLOW_BUCKET_SIZE
							+ CHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET * 16;
					overflowBucketIndexes[0] = (int) overflowSector.getLong(bucketIdInOverflow
							* OVERFLOW_BUCKET_SIZE + CHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET * 16);
					overflowBucketIndexes[1] = (int) overflowSector.getLong(bucketIdInOverflow
							* OVERFLOW_BUCKET_SIZE + CHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET * 16 + 8);
				}
			}
		} while (traverseNextBucket);

		// Must update overflow region to add a new entry
		int newOverflowAddress = (int) overflowRegionSize.get() + OVERFLOW_BUCKET_SIZE;

		overflowRegionSize.getAndAdd(OVERFLOW_BUCKET_SIZE);
		overflowSector.putLong(newOverflowAddress, key);
		overflowSector.putLong(newOverflowAddress + 8, inc);

		numDistinctEntries.getAndIncrement();
		if (inc == 1) {
			numUniqueEntries.getAndIncrement();
		}

        // The traversal only ends at a parent whose slot 1 is free, so at least one slot is empty
        // here. In slot 0 the new bucket later holds four entries and no links; in slot 1 it holds
        // three entries plus two links of its own.
        for (int i = 0; i < 2; ++i) { // for each of the two indexes
            if (overflowBucketIndexes[i] == 0) { // if there's an empty cell                    
                int newOverflowBucketId = newOverflowAddress / OVERFLOW_BUCKET_SIZE;
                // The parent is the hash bucket until a full chained bucket has been passed. After
                // that it is the link area at byte 48 of the last chained bucket, which lives in
                // the overflow sector.
                if (updateOverflowChained) {    // this is chained overflow?
                    overflowSector.putLong(parentPos + i * 8, newOverflowBucketId);
                } else {
                    hashSector.putLong(parentPos + i * 8, newOverflowBucketId);
                }
                break;
            }

        }

		return inc;
	}

	/**
	 * Rehashes all entries into a new file with REHASH_MULTIPLE times the capacity.
	 * Assume we can use up 2x amount more memory than the current map did.
	 * 
	 * An IOException is rethrown as DiscoveryRuntimeException.
	 */
	private void rehash() {

		writeFileHeaderToBuffer();

		// While entries are copied, the old buffers survive only through these locals, because
		// createNewFile replaces the fields they came from.
		File oldFilePath = filePath;
		ByteBuffer oldHeaderSector = headerSector;
		ByteBuffer oldHashSector = hashSector;
		ByteBuffer oldOverflowSector = overflowSector;

		long oldMemSize = memorySize();
		long oldLargestFrequency = currentLargetFrequency.get();
		long oldCapacity = capacity;					

		File nextFilePath = nextCommitFile(filePath);

		try {
			// createNewFile swaps every field and counter to a new, zeroed map of twice the
			// capacity. Re-adding each old key with its full frequency rebuilds the total,
			// distinct and unique counts. Example: capacity 256 becomes 512, and the hash region
			// grows from 4096 to 8192 bytes, or from 64 to 128 buckets.
			createNewFile(nextFilePath, oldCapacity * REHASH_MULTIPLE);

			/* use iterator to make it easy to add term by term in order to rehash, but if that's not fast enough
			 * can copy hash and overflow regions directly, then run through overflow regions putting entries and their
			 * hash values in newly re-sized hash region
			 */
			TermMapIterator oldIter = new TermMapIterator(oldHeaderSector, oldHashSector, oldOverflowSector);

			while (oldIter.hasNext()) {

				long key = oldIter.next();
				long val = oldIter.getValByCurKey();
				addForRehash(key, val); 				/* TODO: should use puts so provide separate inc method that
														 * faster for when add term by term for rehash */
			}

			currentLargetFrequency.set(oldLargestFrequency);

			writeFileHeaderToBuffer();

			oldHeaderSector = null;
			oldHashSector = null;
			oldOverflowSector = null;					 	

			// The marker moves to the new file name before the old file is deleted.
			writeCommitMarker();

			if (!oldFilePath.delete()) {
				DiscoveryManager.Provider.getInstance().getIndexManager()
						.deleteEventually(oldFilePath);
			}

		} catch (IOException e) {

			throw new DiscoveryRuntimeException(e);

		}

		// The old map's memory is released only after the copy, so both maps are charged while the
		// rehash runs.
		memoryManager.releaseMemory(oldMemSize, false);	

	}

	public long getNumTotalInsertedEntries() {
		return numTotalInsertedEntries.get();
	}

	public long getNumDistinctEntries() {
		return numDistinctEntries.get();
	}

	public long getNumUniqueEntries() {
		return numUniqueEntries.get();
	}

	ByteBuffer getHeaderSector() {
		return headerSector;
	}

	ByteBuffer getHashRegionSector() {
		return hashSector;
	}	

	ByteBuffer getOverflowRegionSector() {
		return overflowSector;
	}

	public boolean contains(long key) {
		// Every stored key has a frequency of at least 1, so 0 means the key is absent.
		long val = getValByKey(key);
		return val > 0;
	}

	/**
	 * get frequency value for given key
	 * 
	 * @return 0 means not contains this key
	 */
	public long getValByKey(long key) {
		long hashRegionBucketId = key / hashRangeInABucket;

		return hashRegionContains((int) hashRegionBucketId, key);
	}

	private long hashRegionContains(int hashRegionBucketId, long key) {

		for (int i = 0; i < NUM_HASH_ENTRIES_PER_BUCKET; ++i) {
			long curKey = hashSector.getLong(hashRegionBucketId * HASH_BUCKET_SIZE + i * 16);
			// A free slot in the hash bucket means no overflow bucket was ever linked from it, so
			// the search can stop here.
			if (curKey == 0) {
				// entry wasn't found anywhere in the map, so it will never be
				// found
				return 0;
			} else if (curKey == key) {
				return hashSector
						.getLong(hashRegionBucketId * HASH_BUCKET_SIZE + i * 16 + 8);
			}
		}
		// hash bucket is full, now chain to overflowing bucket
		int[] overflowBucketIndexes = new int[2];
		overflowBucketIndexes[0] = (int) hashSector.getLong(hashRegionBucketId * HASH_BUCKET_SIZE
				+ NUM_HASH_ENTRIES_PER_BUCKET * 16);
		overflowBucketIndexes[1] = (int) hashSector.getLong(hashRegionBucketId * HASH_BUCKET_SIZE 
				+ NUM_HASH_ENTRIES_PER_BUCKET * 16 + 8);

		return overflowContains(overflowBucketIndexes, key);
	}	

	private long overflowContains(int[] overflowBucketIndexes, long key) {

		boolean traverseNextBucket=true;
		do {
			traverseNextBucket = false;
			for (int counter=0; counter<2 && overflowBucketIndexes[counter]!=0; counter++) {
				int bucketIdInOverflow = overflowBucketIndexes[counter];
				boolean chained = counter == 1;					
				int numOverflowEntries;

				if (chained) {
					numOverflowEntries = CHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET;
				} else {
					numOverflowEntries = UNCHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET;
				}

				for (int i = 0; i < numOverflowEntries; ++i) {
					long curKey = overflowSector.getLong(bucketIdInOverflow
							* OVERFLOW_BUCKET_SIZE + i * 16);
					// Slots are filled in order and entries are never removed, so the first empty
					// slot means the key is in no later bucket either.
					if (curKey == 0) {
						// entry wasn't found anywhere in the map, so it will never
						// be found
						overflowBucketIndexes = null;
						return 0;
					} else if (curKey == key) {
						long curVal = overflowSector.getLong(bucketIdInOverflow
								* OVERFLOW_BUCKET_SIZE + i * 16 + 8);

						overflowBucketIndexes = null;

						return curVal;
					}
				}

				if (chained) {
					traverseNextBucket = true;
					overflowBucketIndexes[0] = (int) overflowSector.getLong(bucketIdInOverflow
							* OVERFLOW_BUCKET_SIZE + CHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET
							* 16);
					overflowBucketIndexes[1] = (int) overflowSector.getLong(bucketIdInOverflow
							* OVERFLOW_BUCKET_SIZE + CHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET
							* 16 + 8);
				}
			}
		} while (traverseNextBucket);

		overflowBucketIndexes = null;

		return 0;
	}

	/**
	 * returns an iterator for use to enumerate this map
	 */
	public TermMapIterator iterator() {
		return new TermMapIterator(this);
	}

	/**
	 * there are two maps that are <code>TermMap.open()</code>,
	 * but it is only needed to know about words that are in both sets
	 * 
	 * @return number of words from one set found in the other set
	 */
	public long numMatches(TermMap anotherTermMap) {
		
		long cntMatches = 0;
		
		try {
	
			if (!isOpen) {
				throw new DiscoveryRuntimeException("Term Map is not open for computing numMatches: " + filePath);
			}
	
			if (!anotherTermMap.isOpen) {
				throw new DiscoveryRuntimeException("Term Map is not open for computing numMatches: " + anotherTermMap.filePath);
			}
	
	
			// Iterating the map with fewer distinct keys and probing the other keeps the work
			// proportional to the smaller map.
			boolean thisSizeIsSmall = getNumDistinctEntries() <= anotherTermMap.getNumDistinctEntries();
	
			TermMapIterator iterateSmallerOne = thisSizeIsSmall ? new TermMapIterator(this)
			: new TermMapIterator(anotherTermMap);
			
			TermMap large = thisSizeIsSmall ? anotherTermMap : this;
	
			while (iterateSmallerOne.hasNext()) {
				if (large.contains(iterateSmallerOne.next())) {
					++cntMatches;
				}
			}			
		} catch (Throwable e) {
			throw e;				
		} 
		
		return cntMatches;	

	}

	public static void main(String[] args) {

		TermMap aTermMap = new TermMap(new File("C:/Users/sampleuser/Desktop"), "aTermMap");
		aTermMap.open(DEFAULT_INITIAL_ENTRY_CAPACITY);
		
		Random randomGenerator = new Random(0);
		
		for (int i=0; i<456; ++i) {
			aTermMap.add(i+ 1);
		}

		TermMapIterator it = aTermMap.iterator();
		int cnt = 0;
		
		while (it.hasNext()) {
			
			System.out.print("," + it.next());
			
		}
		
		System.out.println("\n----");

		aTermMap.close();
	}

}
