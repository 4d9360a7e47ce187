/*
 * Keeps a set of positive long word hashes for one column, stored in a file named from the column
 * id, a letter marker and ".terms", with a ".commit" file naming the current marker. Small sets
 * live in a Java HashSet or TreeSet, serialized after a 64-byte header. Larger ones become a
 * bucketed hash table in ByteBuffer sectors, on the heap or memory-mapped on 64-bit JVMs, and grow
 * by rehashing into a fresh file. Writers take one of sixteen locks chosen by bucket position,
 * while open, commit, rehash, clear and suspend take all sixteen in ascending order. Memory is
 * charged to a SimpleMemoryManager, and open must come before interning, iterating or matching.
 */
package com.lanlelix.discovery.util;

import com.lanlelix.discovery.DiscoveryManager;
import com.lanlelix.discovery.ex.DiscoveryFatalOutOfMemoryException;
import com.lanlelix.discovery.ex.DiscoveryOutOfMemoryException;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A persistent set of hashed strings. Term records are used to efficiently pass
 * word hash values to be interned to the set. The set can be converted from
 * mutable (writeable) state to immutable state to save memory.
 * 
 * <p>
 * Memory mapping is used for large sets on 64-bit JVMs. Some aspects of the
 * design that follow from memory mapping:
 * 
 * <ul>
 *  <li> In order to make read access fast and efficient, all words are stored
 *       as hash values instead of as strings. Hash values are guaranteed to be
 *       both positive and non-zero.
 *  <li> The hash table is sized such that it is not expected to exceed a
 *       maximum load factor.
 * </ul>
 */
public class TermSet implements TermSetTermMapInterface {
  /**
   * Minimum capacity used by capacityToRegionSize; 256 entries give 256 * 32 / 3 = 2730 bytes,
   * rounded up to a 4096-byte region.
   */
  public static final long DEFAULT_INITIAL_ENTRY_CAPACITY = 256;
  /**
   * Can exceed 1 because threshold counts buckets * 3 * loadFactor entries; at 1.75 a table holds
   * 75% more keys than its primary slots before rehashing, the extra ones in overflow buckets.
   */
  public static final float DEFAULT_LOAD_FACTOR = 1.75f;

  /**
   * Bit width of the JVM's data model (32 or 64), read from the Sun or IBM
   * system property.
   */
  public static final int ARCHBITS;

  static {
    // Falls back to 32 bits when neither property is set or parses as a number; the first one that
    // parses wins.
    int bits = 32;
    String[] props = new String[]{"sun.arch.data.model", "com.ibm.vm.bitmode"};
    for (String prop : props) {
      String value = System.getProperty(prop);
      if (value != null) {
        try {
          bits = Integer.parseInt(value);
          break;
        } catch (NumberFormatException ignore) {}
      }
    }
    ARCHBITS = bits;
  }

  /**
   * A terms file is named columnId + marker + ".terms"; the ".commit" file holds the marker of the
   * current one.
   */
  private static final String TERMS_FILE_EXTENSION = ".terms";
  private static final String COMMIT_MARKER_EXTENSION = ".commit";

  /**
   * New sets with a hash region under 16 KB are kept as Java sets unless mapping is forced; at or
   * above it they use the byte buffer table.
   */
  private static final long TYPE_BYTE_BUFFER_BYTES_THRESHOLD = 16 * 1024;
  /**
   * Byte buffer tables of at least 1 MB are memory-mapped, but only on a 64-bit JVM (see
   * toBeMapped).
   */
  private static final long MEMORY_MAP_BYTES_THRESHOLD = 1 * 1024 * 1024;

  /**
   * Both switches are off here; when on, the first zero-fills a new mapped file up front and the
   * second loads each mapped sector into memory right after mapping it, trading startup time for
   * later speed.
   */
  private static boolean MEMORY_MAP_PRECREATE_FILE = false;
  private static boolean MEMORY_MAP_PRELOAD_SECTORS = false;

  /**
   * Fixed overhead added to every hash memory size estimate.
   */
  private static long MEMORY_SIZE_OVERHEAD = 2 * 1024;

  /**
   * Written at offset 0 of every header and checked by readFile; a zero there makes readFile
   * delete the file and start over.
   */
  private static final int MAGIC_NUMBER = 45987423;
  private static final int VERSION_NUMBER = 1;
  /**
   * Each rehash doubles the hash region, e.g. 16384 to 32768 bytes.
   */
  private static final long REHASH_MULTIPLE = 2;

  /**
   * Type codes stored at header offset 12; they select which storage fields are live: hashSet,
   * treeSet or the sectors.
   */
  private static final int TYPE_BYTE_BUFFER = 10;
  private static final int TYPE_HASH_SET = 11;
  private static final int TYPE_TREE_SET = 12;

  /**
   * Storage type for new small sets; an instance field, so a caller can switch one set to
   * TYPE_BYTE_BUFFER before open, as main does. Sets built by rehash keep the default.
   */
  private int DEFAULT_TYPE = TYPE_HASH_SET;

  /**
   * The header holds four ints and six longs, 16 + 48 = 64 bytes, at the start of hash sector 0,
   * so the first bucket sits at byte 64.
   */
  static final int HEADER_SIZE = 64;
  /**
   * A hash bucket is three 8-byte keys (24 bytes) plus two int overflow bucket indexes at offsets
   * 24 and 28.
   */
  static final int HASH_BUCKET_SIZE = 32;
  /**
   * An overflow bucket holds either four keys (unchained) or three keys plus two more overflow
   * indexes (chained). Index 0 of a pair points to an unchained bucket, index 1 to a chained one.
   */
  static final int OVERFLOW_BUCKET_SIZE = 32;
  /**
   * Lock i guards the buckets whose byte position p has p * 16 / hashRegionSize == i, one
   * sixteenth of the region each; a 32768-byte region gives 2048 bytes per lock.
   */
  static final int NUM_LOCKS = 16;

  static final int NUM_HASH_ENTRIES_PER_BUCKET = 3;
  /**
   * Chained buckets give up one key slot to the two 4-byte links, hence 3 keys versus 4 for
   * unchained.
   */
  static final int CHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET = 3;
  static final int UNCHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET = 4;

  /**
   * Byte length of largest sector we use in the hash set. NOTE, overflow
   * sectors are at most half the hash sector size.
   */
  private static final long MAXIMUM_SECTOR_SIZE = 1024 * 1024 * 1024;
  /**
   * Fixed length of the overflowSectors array; overflowAdd reports an index past it as a maxed-out
   * or corrupted set.
   */
  private static final int MAXIMUM_OVERFLOW_SECTORS = 64;

  /**
   * Longest time commit(TermRecord) waits for the other records of the same window, measured from
   * the record's commitStartTime.
   */
  private static final long COMMIT_WINDOW_MILLIS = 20 * 1000;


  /**
   * Flags for TermSetIterator: iterator() passes ALREADY_SORTED_FLAG when no entry was added since
   * the last sort, and optimizeForIterating passes SORT_FLAG.
   */
  static final int CLEAR_FLAG = 0x0010;
  static final int SORT_FLAG = 0x0020;
  static final int ALREADY_SORTED_FLAG = 0x0040;


  /**
   * If true, then the file is memory mapped or else it is read completely into
   * memory.
   */
  private boolean isMapped;
  /**
   * Set by convertToMemoryMapped; it makes toBeMapped true for byte buffer sets regardless of size
   * and keeps new sets out of the Java set types.
   */
  private boolean forceMapped;
  /**
   * Set by outOfMemory; from then on checkForWrite and openInternal throw
   * DiscoveryFatalOutOfMemoryException.
   */
  private boolean isOutOfMemory;
  /**
   * While true, writers and open wait on the lock conditions until resume signals them; the
   * storage fields are null in this state.
   */
  private boolean isSuspended;
  private boolean isOpen;
  /**
   * Set by a closing commit, after which memorySize reports 0 and writes are refused until
   * openInternal reopens the set.
   */
  private boolean isClosedForWriting;

  /**
   * The file type must be one of TYPE_BYTE_BUFFER, TYPE_HASH_SET or TYPE_TREE_SET.
   */
  private int fileType;

  /** The directory containing the index */
  private File tableIndexDir;

  /** The name of the column which is the prefix of the
   * file used to store this term set.
   */
  private String columnId;

  /** The name of the file for this term set */
  private File filePath;

  /** The load factor used to compute the threshold. */
  private float loadFactor;

  /** The maximum number of entries this can hold before the threshold is
      reached and the underlying sectors must be expanded. */
  private long threshold;

  /** The current term id. The first term id is 1 */
  private AtomicInteger currentTermId;

  /**
   * Count of keys in the byte buffer table, raised by add and overflowAdd only for new keys;
   * size() ignores it for Java sets. Writers holding different hash locks update it at the same
   * time, hence atomic.
   */
  private AtomicLong numEntries;
  /**
   * numEntries at the last optimizeForIterating; while the two are equal the table is still
   * sorted.
   */
  private long sortedNumEntries;
  /**
   * size() at the last commit, or -1 for a new file so that the first commit always writes.
   */
  private long commitNumEntries;
  /**
   * Records from createTermRecordForCommit still waiting to commit; guarded by hash lock 0.
   */
  private HashSet<TermRecord> commitWindowSet;
  /**
   * False only for a freshly created file; rehash commits the swapped-in table only when this is
   * true.
   */
  private boolean needRehashCommit;

  /**
   * The byte size of the hash section.
   */
  long hashRegionSize;

  /**
   * The byte size of each hash sector. The set of all hash sectors is
   * also called the hash region.
   */
  long hashSectorSize;

  /**
   * ceil(hashRegionSize / 1 GB): a 4 GB region gives four 1 GB sectors. The region is a power of
   * two, so the sectors divide it evenly.
   */
  int numHashSectors;

  /**
   * The number of hash buckets in the hash region.
   */
  long numHashBuckets;

  /**
   * The hash region split into numHashSectors buffers; byte position p lives in sector p /
   * hashSectorSize at offset p % hashSectorSize.
   */
  ByteBuffer[] hashSectors;

  private static final AtomicLong LOCK_ORDER = new AtomicLong();
  /** Orders the locking of two sets in numMatches; unique per instance, unlike columnId. */
  private final long lockOrder = LOCK_ORDER.incrementAndGet();
  Lock[] hashLocks;
  Condition[] hashConditions;
  Condition commitCondition;
  /**
   * numMatches holds the read lock while iterating; rehash takes the write lock before swapping in
   * the new storage.
   */
  ReadWriteLock rehashLock;

  /**
   * Only one of hashSet, treeSet and the sector arrays is non-null while open; all null means
   * suspend released the storage and it must be reopened.
   */
  HashSet<Long> hashSet;
  TreeSet<Long> treeSet;

  /**
   * The total number of bytes in the overflow section in use. This number may
   * be larger than the actual capacity, at least temporarily.
   */
  AtomicLong overflowRegionSize;

  /**
   * The number of bytes in the overflow sector. This is set to half of the
   * hash sector size, capped at MAXIMUM_SECTOR_SIZE.
   */
  long overflowSectorSize;

  /**
   * Number of overflow sectors actually created, the valid prefix of overflowSectors; grows under
   * overflowAllocLock.
   */
  int numOverflowSectors;

  ByteBuffer[] overflowSectors;

  /**
   * Serializes growth of the overflow sectors, since writers under different hash locks can run
   * out of overflow space at once.
   */
  private Lock overflowAllocLock;

  /**
   * Scans down from start over at most 1000 values and returns the first with no divisor between 2
   * and ceil(sqrt(i)); the i == s test lets 2 count as prime. E.g. from 100: 100 fails on 10, 99
   * on 9, 98 on 7, and 97 is returned. Throws IllegalStateException when none is found, as for
   * start below 2.
   */
  private static long prevPrimeNumber(long start) {
    for (long i = start; i > Math.max(0, start - 1000); i--) {
      long s = (long)Math.ceil(Math.sqrt(i));
      boolean isPrimeNumber = false;
      while (s > 1) {
        if (i == s || i % s != 0) {
          if (!isPrimeNumber) {
            isPrimeNumber = true;
          }
        } else {
          isPrimeNumber = false;
          break;
        }
        s--;
      }
      if (isPrimeNumber) {
        return i;
      }
    }
    throw new IllegalStateException("No prime number found");
  }

  /**
   * Tries 2, 4, 8, ... up to value; the powerOfTwo > 0 test ends the loop once doubling overflows.
   * Values below 2 return false.
   */
  private static boolean isPowerOfTwo(long value) {
    for (long powerOfTwo = 2; powerOfTwo <= value && powerOfTwo > 0; powerOfTwo *= 2) {
      if (value == powerOfTwo) {
        return true;
      }
    }
    return false;
  }

  /**
   * Smallest power of two, at least 2, that is not below start; e.g. 2730 gives 4096 and 21333
   * gives 32768.
   */
  private static int nextPowerOfTwo(long start) {
    int powerOfTwo = 2;
    while (powerOfTwo < start) {
      powerOfTwo *= 2;
    }
    return powerOfTwo;
  }

  /**
   * TEST USE ONLY!
   */
  static class TestMemoryManager implements SimpleMemoryManager {
    private static final long MAX_ALLOC = 64 * 1024 * 1024;
    private long bytesAllocated;

    /**
     * Caps the total at 64 MB; a refused request leaves the running total unchanged.
     */
    public boolean allocateMemory(long numBytes, boolean isAskedByTermset) {
      if (bytesAllocated + numBytes > MAX_ALLOC) {
        return false;
      } else {
        bytesAllocated += numBytes;
        return true;
      }
    }

    public void releaseMemory(long numBytes, boolean isAskedByTermset) {
      bytesAllocated -= numBytes;
    }

    public long bytesAllocated() {
      return bytesAllocated;
    }
  }


  /**
   * Every hash and overflow allocation is charged here, and released on failure, on a closing
   * commit, on clear or after a rehash swap.
   */
  private SimpleMemoryManager memoryManager;

  /**
   * Uses the shared MemoryManagerForTermSetTermMap; nothing is read from disk until open.
   */
  public TermSet(File tableIndexDir, String columnId) {
    memoryManager = MemoryManagerForTermSetTermMap.getInstance();
    init(tableIndexDir, columnId);
  }

  /**
   * Lets rehash give its temporary set this set's memory manager, and lets main use a test
   * manager.
   */
  private TermSet(File tableIndexDir, String columnId, SimpleMemoryManager memoryManager) {
    this.memoryManager = memoryManager;
    init(tableIndexDir, columnId);
  }

  /**
   * commitCondition is made from lock 0, so commitInternal waits on it while holding lock 0, and
   * the wait hands that lock to other threads.
   */
  private void init(File tableIndexDir, String columnId) {
    this.tableIndexDir = tableIndexDir;
    this.columnId = columnId;
    hashLocks = new Lock[NUM_LOCKS];
    hashConditions = new Condition[NUM_LOCKS];
    for (int i = 0; i < NUM_LOCKS; i++) {
      hashLocks[i] = new ReentrantLock();
      hashConditions[i] = hashLocks[i].newCondition();
    }
    commitCondition = hashLocks[0].newCondition();
    rehashLock = new ReentrantReadWriteLock();
    overflowAllocLock = new ReentrantLock();
    commitWindowSet = new HashSet<TermRecord>();
  }

  public boolean isOpen() {
    return isOpen;
  }

  /**
   * The unlocked isOpen check is repeated under lock 0 once any suspension ends, so two racing
   * callers open the set only once.
   */
  public void open(long initialEntryCapacity, float loadFactor) throws IOException {
    if (isOpen) {
      return;
    }
    hashLocks[0].lock();
    try {
      while (isSuspended) {
        hashConditions[0].awaitUninterruptibly();
      }
      if (isOpen) {
        return;
      }
      // Picks the terms file named by the commit marker, deleting stale ones, before openInternal
      // reads or creates it.
      filePath = findGoodFile();
      openInternal(capacityToRegionSize(initialEntryCapacity), loadFactor);
    } catch (IOException ex) {
      throw ex;
    } finally {
      hashLocks[0].unlock();
    }
  }

  /**
   * Bytes for capacity entries at three per 32-byte bucket, rounded up to a power of two; e.g.
   * 2000 entries give 21333, hence a 32768-byte region.
   */
  private long capacityToRegionSize(long capacity) {
    return nextPowerOfTwo((Math.max(capacity, DEFAULT_INITIAL_ENTRY_CAPACITY) * HASH_BUCKET_SIZE) / NUM_HASH_ENTRIES_PER_BUCKET);
  }

  private void openInternal(long initialHashRegionSize, float loadFactor) throws IOException {
    if (isOutOfMemory) {
      throw new DiscoveryFatalOutOfMemoryException();
    }
    this.loadFactor = loadFactor;
    // Gathers everything charged during this call, including inside readFile, so the finally block
    // can release exactly that amount if opening fails.
    LongHolder bytesAllocated = new LongHolder(0);
    boolean successfulCompletion = false;
    try {
      boolean goodShutdown = false;
      /* See if we can read from this file. */
      if (filePath.exists()) {
        // An empty file has no header to read, so it is removed and treated as missing.
        if (filePath.length() == 0) {
          if (! filePath.delete()) {
            throw new IOException("Unable to delete file " + filePath);
          }
        } else {
          // readFile may also delete the file when its magic number is 0, which the second
          // exists() check below catches.
          goodShutdown = readFile(filePath, bytesAllocated);
        }
      }
      boolean isNewFile = false;
      // Check file.exists() again in case it was a bad file.
      if (!filePath.exists()) {
        isNewFile = true;
        hashRegionSize = initialHashRegionSize;
        currentTermId = new AtomicInteger(1);
        numEntries = new AtomicLong(0);
        commitNumEntries = -1;
        // A new file starts with one reserved overflow bucket (32 bytes), so the first real
        // overflow bucket gets index 1 and index 0 can mean no bucket.
        overflowRegionSize = new AtomicLong(OVERFLOW_BUCKET_SIZE);
        // Example: a 4096-byte region uses DEFAULT_TYPE; a 32768-byte region, or any size when
        // mapping is forced, uses the byte buffer table.
        if (!forceMapped &&
            (ARCHBITS != 64 || hashRegionSize < MEMORY_MAP_BYTES_THRESHOLD) &&
            hashRegionSize < TYPE_BYTE_BUFFER_BYTES_THRESHOLD) {
          fileType = DEFAULT_TYPE;
        } else {
          fileType = TYPE_BYTE_BUFFER;
        }
        // Charged before any storage is built; for a 4096-byte hash set this is 4096 * 5 + 2048 =
        // 22528 bytes.
        long numBytes = hashMemorySize(hashRegionSize, fileType, toBeMapped());
        if (!memoryManager.allocateMemory(numBytes, true)) {
          throw new DiscoveryOutOfMemoryException(numBytes);
        } else {
          bytesAllocated.value += numBytes;
        }
        isOutOfMemory = false;
        isClosedForWriting = false;

        if (fileType == TYPE_BYTE_BUFFER) {
          if (MEMORY_MAP_PRECREATE_FILE) {
            // Create the file and grow it to the full hash region size.
            byte[] buf = new byte[(int)(Math.min(4096, hashRegionSize))];
            FileOutputStream stream = new FileOutputStream(filePath);
            long size = 0;
            while (size < hashRegionSize) {
              stream.write(buf);
              size += buf.length;
            }
            stream.close();
          } else {
            // Create an empty file; mapping the sectors grows it as needed.
            if (! filePath.createNewFile()) {
              throw new IOException("File already exists: " + filePath);
            }
          }
        } else if (fileType == TYPE_HASH_SET) {
          hashSet = new HashSet<Long>();
          if (! filePath.createNewFile()) {
            throw new IOException("File already exists: " + filePath);
          }
        } else if (fileType == TYPE_TREE_SET) {
          treeSet = new TreeSet<Long>();
          if (! filePath.createNewFile()) {
            throw new IOException("File already exists: " + filePath);
          }
        }
        // Points the commit marker at the new file so findGoodFile keeps it on the next open.
        writeCommitMarker();
      } else if (!goodShutdown && fileType == TYPE_BYTE_BUFFER){
        // After an unclean shutdown the stored overflow region size may be
        // stale, so derive it from the current file length.
        overflowRegionSize.set(filePath.length() - hashRegionSize);
      }

      needRehashCommit = !isNewFile;
      // Example: a 16384-byte region has (16384 - 64) / 32 = 510 buckets, so threshold = 510 * 3 *
      // 1.75 = 2677 entries.
      threshold = (long)(((hashRegionSize - HEADER_SIZE) / HASH_BUCKET_SIZE) * NUM_HASH_ENTRIES_PER_BUCKET * loadFactor);
      // Java sets need no sectors, so setup ends here; a forced mapping is passed on to
      // convertToMemoryMapped.
      if (fileType == TYPE_HASH_SET || fileType == TYPE_TREE_SET) {
        if (forceMapped) {
          convertToMemoryMapped();
        }
        successfulCompletion = true;
        return;
      }

      // Example: a 32768-byte region gives one 32768-byte sector and (32768 - 64) / 32 = 1022
      // buckets, since the header fills the first two bucket-sized slots.
      numHashSectors = (int)((hashRegionSize + MAXIMUM_SECTOR_SIZE - 1) / MAXIMUM_SECTOR_SIZE);
      hashSectorSize = hashRegionSize / numHashSectors;
      numHashBuckets = (hashRegionSize - HEADER_SIZE) / HASH_BUCKET_SIZE;

      // Using half of the hash sector size for the overflow sector size
      overflowSectorSize = Math.min(hashSectorSize / 2, MAXIMUM_SECTOR_SIZE);
      // ceil(overflowRegionSize / overflowSectorSize), or 0 while only the reserved bucket exists;
      // e.g. 8224 bytes with 8192-byte sectors need 2 sectors.
      numOverflowSectors = (overflowRegionSize.get() <= OVERFLOW_BUCKET_SIZE ? 0 : (int)(((overflowRegionSize.get() + overflowSectorSize - 1)) / overflowSectorSize));

      // The overflow sectors are charged as a separate request, at full size when mapped and half
      // size on the heap.
      long numBytes = overflowMemorySize(numOverflowSectors * overflowSectorSize, toBeMapped());
      if (!memoryManager.allocateMemory(numBytes, true)) {
        throw new DiscoveryOutOfMemoryException(numBytes);
      } else {
        bytesAllocated.value += numBytes;
      }

      isMapped = toBeMapped();

      if (isMapped) {
        // Each sector is mapped READ_WRITE at its file offset, which grows the file as needed; the
        // mappings stay valid after the RandomAccessFile is closed in finally.
        RandomAccessFile termSetFile = new RandomAccessFile(filePath, "rw");
        try {
          FileChannel termSetChannel = termSetFile.getChannel();
          hashSectors = new ByteBuffer[numHashSectors];
          // Create the mappings for each of the hash sectors.
          for (int i = 0; i < numHashSectors; i++) {
            MappedByteBuffer sector = termSetChannel.map(FileChannel.MapMode.READ_WRITE, i * hashSectorSize, hashSectorSize);
            if (MEMORY_MAP_PRELOAD_SECTORS) {
              sector.load();  // takes much longer to start but then is all in memory.
            }
            hashSectors[i] = sector;
          }
          numOverflowSectors = (overflowRegionSize.get() <= OVERFLOW_BUCKET_SIZE ? 0 : (int)(((overflowRegionSize.get() + overflowSectorSize - 1)) / overflowSectorSize));
          // Always 64 slots, so overflowAdd can add sectors in place.
          overflowSectors = new ByteBuffer[MAXIMUM_OVERFLOW_SECTORS];  // could be made dynamically sized
          // Create the overflow region mappings.
          for (int i = 0; i < numOverflowSectors; i++) {
            MappedByteBuffer sector = termSetChannel.map(FileChannel.MapMode.READ_WRITE, hashRegionSize + i * overflowSectorSize, overflowSectorSize);
            if (MEMORY_MAP_PRELOAD_SECTORS) {
              sector.load();
            }
            overflowSectors[i] = sector;
          }
        } catch (IOException ioException) {
          throw ioException;
        } finally {
          termSetFile.close();
        }
        // Writes a header whose clean-shutdown flag is 0, so a crash before a closing commit shows
        // up as unclean on the next open.
        setFileHeader(false);
      } else {
        hashSectors = new ByteBuffer[numHashSectors];
        for (int i = 0; i < numHashSectors; i++) {
          hashSectors[i] = ByteBuffer.allocate((int)hashSectorSize);
        }
        numOverflowSectors = (overflowRegionSize.get() <= OVERFLOW_BUCKET_SIZE ? 0 : (int)(((overflowRegionSize.get() + overflowSectorSize - 1)) / overflowSectorSize));
        overflowSectors = new ByteBuffer[MAXIMUM_OVERFLOW_SECTORS];  // could be made dynamically sized
        for (int i = 0; i < numOverflowSectors; i++) {
          overflowSectors[i] = ByteBuffer.allocate((int)overflowSectorSize);
        }
        // Reads back what writeFile wrote: the 64-byte header, then each hash sector, then each
        // overflow sector, in that order.
        if (!isNewFile) {
          FileInputStream stream = new FileInputStream(filePath);
          byte[] headerBuf = new byte[HEADER_SIZE];
          try {
            stream.read(headerBuf);
            for (int i = 0; i < numHashSectors; i++) {
              stream.read(hashSectors[i].array());
            }
            for (int i = 0; i < numOverflowSectors; i++) {
              stream.read(overflowSectors[i].array());
            }
          } catch (IOException ioException) {
            throw ioException;
          } finally {
            stream.close();
          }
        }
      }
      successfulCompletion = true;
    } catch (IOException ex) {
      throw ex;
    } finally {
      // On failure the storage references are dropped and the memory charged during this call is
      // returned to the manager.
      if (successfulCompletion) {
        isOpen = true;
      } else {
        hashSet = null;
        treeSet = null;
        treeSet = null;
        hashSectors = null;
        overflowSectors = null;
        if (bytesAllocated.value > 0) {
          memoryManager.releaseMemory(bytesAllocated.value, true);
        }
        if (isOpen) {
          throw new IllegalStateException();
        }
      }
    }
  }

  private boolean readFile(File file, LongHolder bytesAllocated) throws IOException {
    DataInputStream stream = new DataInputStream(new FileInputStream(file));
    try {
      // Fields are read in the order and widths used by setFileHeader and writeFile; the whole
      // header is read before any of it is validated.
      int magicNumber = stream.readInt();
      int versionNumber = stream.readInt();
      int goodShutdown = stream.readInt();
      fileType = stream.readInt();
      int termId = (int)stream.readLong();
      // A stored term id of 0 is replaced by 1, the first term id.
      currentTermId = new AtomicInteger(termId == 0 ? 1 : termId);
      hashRegionSize = stream.readLong();
      overflowRegionSize = new AtomicLong(stream.readLong());
      numEntries = new AtomicLong(stream.readLong());
      commitNumEntries = -1;
      sortedNumEntries = stream.readLong();
      stream.readLong();  // future use
      // A zeroed magic number marks a discarded file: it is closed (stream set to null so finally
      // skips it) and deleted, and openInternal then creates a new one.
      if (magicNumber == 0) {
        stream.close();
        stream = null;
        if (! file.delete()) {
          throw new IOException("Unable to delete file " + file);
        }
        return false;
      }
      if (magicNumber != MAGIC_NUMBER) {
        throw new IllegalStateException("Invalid magic number '" + magicNumber + "' in term set file " + file);
      }
      if (versionNumber != VERSION_NUMBER) {
        throw new IllegalStateException("Unsupported version '" + versionNumber + "' for term set file " + file);
      }
      // Region sizes only ever come from doubling powers of two, so any other value means the
      // header is damaged.
      if (! isPowerOfTwo(hashRegionSize)) {
        throw new IllegalStateException("Invalid hash region size '" + hashRegionSize + "' for term set file " + file);
      }

      long numBytes = hashMemorySize(hashRegionSize, fileType, toBeMapped());
      if (!memoryManager.allocateMemory(numBytes, true)) {
        throw new DiscoveryOutOfMemoryException(numBytes);
      } else {
        bytesAllocated.value += numBytes;
      }
      isOutOfMemory = false;
      isClosedForWriting = false;

      // A Java set follows the header as one serialized object on the same stream.
      if (fileType == TYPE_HASH_SET) {
        ObjectInputStream objectStream = new ObjectInputStream(stream);
        try {
          hashSet = (HashSet<Long>)objectStream.readObject();
          if (hashSet == null) {
            hashSet = new HashSet<Long>();
          }
        } catch (ClassNotFoundException classNotFoundException) {
          throw new IOException(classNotFoundException);
        }
      } else if (fileType == TYPE_TREE_SET) {
        ObjectInputStream objectStream = new ObjectInputStream(stream);
        try {
          treeSet = (TreeSet<Long>)objectStream.readObject();
          if (treeSet == null) {
            treeSet = new TreeSet<Long>();
          }
        } catch (ClassNotFoundException classNotFoundException) {
          throw new IOException(classNotFoundException);
        }
      }
      // Records the loaded size as already committed, so a commit with no new words writes
      // nothing.
      commitNumEntries = this.size();
      // The flag at offset 8 is 1 only if the last header written came from a closing commit.
      return goodShutdown == 1;
    } catch (IOException ex) {
      throw ex;
    } finally {
      if (stream != null) {
        stream.close();
      }
    }
  }

  /**
   * Writes the header in place into hash sector 0 with absolute puts, which leave the buffer
   * position alone. ByteBuffer defaults to big-endian, the byte order DataInputStream uses in
   * readFile.
   */
  private void setFileHeader(boolean closeFile) {
    ByteBuffer sector = hashSectors[0];

    sector.putInt(0, MAGIC_NUMBER);
    sector.putInt(4, VERSION_NUMBER);
    sector.putInt(8, closeFile ? 1 : 0);
    sector.putInt(12, fileType);

    sector.putLong(16, currentTermId.get());
    sector.putLong(24, hashRegionSize);
    sector.putLong(32, overflowRegionSize.get());
    sector.putLong(40, numEntries.get());
    sector.putLong(48, sortedNumEntries);
    // Last long for future use.
  }

  /**
   * Writes a complete standalone file: the header through DataOutputStream, then either a
   * serialized Java set or, for heap tables, every hash sector followed by the created overflow
   * sectors. For a mapped table only the header is written here.
   */
  private void writeFile(File file, boolean closeFile) throws IOException {
    FileOutputStream stream = new FileOutputStream(file);
    try {
      DataOutputStream dataStream = new DataOutputStream(stream);
      dataStream.writeInt(MAGIC_NUMBER);
      dataStream.writeInt(VERSION_NUMBER);
      dataStream.writeInt(closeFile ? 1 : 0);
      dataStream.writeInt(fileType);
      dataStream.writeLong(currentTermId.get());
      dataStream.writeLong(hashRegionSize);
      dataStream.writeLong(overflowRegionSize.get());
      dataStream.writeLong(numEntries.get());
      dataStream.writeLong(sortedNumEntries);
      dataStream.writeLong(0);  // future use
      if (fileType == TYPE_HASH_SET) {
        ObjectOutputStream objectStream = new ObjectOutputStream(stream);
        objectStream.writeObject(hashSet);
      } else if (fileType == TYPE_TREE_SET) {
        ObjectOutputStream objectStream = new ObjectOutputStream(stream);
        objectStream.writeObject(treeSet);
      } else {
        if (!isMapped) {
          for (int i = 0; i < numHashSectors; i++) {
            stream.write(hashSectors[i].array());
          }
          for (int i = 0; i < numOverflowSectors; i++) {
            stream.write(overflowSectors[i].array());
          }
        }
      }
    } finally {
      stream.close();
    }
  }

  /**
   * Only byte buffer sets on a 64-bit JVM are mapped, and then only when forced or when the region
   * is at least 1 MB; e.g. an unforced 32768-byte table stays on the heap.
   */
  private boolean toBeMapped() {
    return fileType == TYPE_BYTE_BUFFER &&
           ARCHBITS == 64 &&
           (forceMapped ||
            hashRegionSize >= MEMORY_MAP_BYTES_THRESHOLD
           );
  }

  /**
   * Java set sizes are read through local copies because rehash or suspend may null the fields
   * concurrently; byte buffer sets report numEntries, and an unknown type counts as empty.
   */
  public long size() {
    long size;
    if (fileType == TYPE_HASH_SET) {
      HashSet hs = hashSet;   // If on different thread during a rehash then hashSet may disappear right from underneath.
      if (hs != null) {
        size = hs.size();
      } else {
        size = 0;
      }
    } else if (fileType == TYPE_TREE_SET) {
      TreeSet ts = treeSet;    // If on different thread during a rehash then treeSet may disappear right from underneath.
      if (ts != null) {
        size = ts.size();
      } else {
        size = 0;
      }
    } else if (fileType == TYPE_BYTE_BUFFER) {
      size = numEntries.get();
    } else {
      size = 0;
    }
    return size;
  }

  /**
   * Reports 0 once closed for writing, because the closing commit already released the charge, and
   * 0 when neither open nor suspended; clear releases exactly this amount.
   */
  public long memorySize() {
    long numBytes = 0;
    if (!isClosedForWriting && (isOpen || isSuspended)) {
      numBytes = hashMemorySize(hashRegionSize, fileType, isMapped) +
                 overflowMemorySize(numOverflowSectors * overflowSectorSize, isMapped);
    }
    return numBytes;
  }

  /**
   * Estimate charged for the hash region: byte buffers count the full region when mapped and half
   * of it on the heap, Java sets five times the region, each plus 2 KB; e.g. a 1 MB mapped table
   * counts 1050624 bytes.
   */
  private static long hashMemorySize(long hashRegionBytes, int fileType, boolean isMapped) {
    long numBytes;
    switch (fileType) {
      case TYPE_BYTE_BUFFER:
        numBytes = (isMapped ? hashRegionBytes : (hashRegionBytes / 2)) + MEMORY_SIZE_OVERHEAD;
        break;
      case TYPE_HASH_SET:
      case TYPE_TREE_SET:
        numBytes = hashRegionBytes * 5 + MEMORY_SIZE_OVERHEAD;
        break;
      default:
        numBytes = 0;
        break;
    }
    return numBytes;
  }

  /**
   * Overflow sectors follow the same full-or-half rule as mapped and heap hash regions, without
   * the fixed overhead.
   */
  private static long overflowMemorySize(long overflowBytes, boolean isMapped) {
    return isMapped ? overflowBytes : (overflowBytes / 2);
  }

  public TermRecord createTermRecord(int size) {
    return new TermRecord(size);
  }

  /**
   * Registers the record under lock 0 so commit(TermRecord) can wait until every record of the
   * window has reached it.
   */
  public TermRecord createTermRecordForCommit(int size) {
    hashLocks[0].lock();
    try {
      TermRecord termRecord = new TermRecord(size);
      commitWindowSet.add(termRecord);
      return termRecord;
    } finally {
      hashLocks[0].unlock();
    }
  }

  /**
   * No synchronization is done on the term record object. This means that
   * the state of the object must not be changed when calling this method and
   * it should not be used from more than one thread simultaneously. There are
   * fields on the term record which are expected to be used by this method.
   * These are words, wordsLength, wordsHash, bucketPosition, lockMap and
   * lockMapIndex. The last three are reset on each call so they don't need to be set.
   */
  public void internWords(TermRecord termRecord) {
    // Empty records return at once, without locking or checking that the set is open.
    if (termRecord.wordsLength == 0) {
      return;
    }
// Each pass of this loop is one full attempt; continue terms starts over after a type change or
// rehash, and the finally blocks still unlock on the way out. Re-adding words already added
// changes nothing, since duplicates are rejected.
terms:
    for (boolean complete = false; !complete; ) {
      // Java set path: everything happens under lock 0, one word at a time.
      if (fileType != TYPE_BYTE_BUFFER) {
        hashLocks[0].lock();
        try {
          checkSuspended0();
          checkForOpen();
          checkForWrite();
          for (int r = 0; r < termRecord.wordsLength; r++) {
            // rehash may grow the accounting or convert the set to a byte buffer table; after a
            // conversion the record is retried on the bucket path.
            rehash();
            if (fileType == TYPE_BYTE_BUFFER) {
              continue terms;
            }
            // Hashes are computed here unless the caller supplied them; a 0 key would read as an
            // empty slot in the byte buffer table.
            if (!termRecord.wordsHashed) {
              termRecord.wordsHash[r] = TermRecord.hashWord(termRecord.words[r]);
            }
            long termId = termRecord.wordsHash[r];
            if (fileType == TYPE_HASH_SET) {
              hashSet.add(termId);
            } else {
              treeSet.add(termId);
            }
          }
          complete = true;
        } catch (IOException ex) {
          throw new DiscoveryRuntimeException(ex);
        } finally {
          hashLocks[0].unlock();
        }
      } else {
        // First set termRecord.wordsHash and termRecord.bucketPosition, grouped by lock.
        long currentNumBuckets = numHashBuckets;
        // lockMapIndex counts the words gathered for each lock, and lockMap[i] lists their indexes
        // in the record.
        Arrays.fill(termRecord.lockMapIndex, 0);
        for (int r = 0; r < termRecord.wordsLength; r++) {
          if (!termRecord.wordsHashed) {
            termRecord.wordsHash[r] = TermRecord.hashWord(termRecord.words[r]);
          }
          // Buckets are key ranges of width Long.MAX_VALUE / buckets, so bucket order follows key
          // order. Example: 510 buckets and key 5e18 give bucket 276, position 64 + 276 * 32 =
          // 8896, lock 8896 * 16 / 16384 = 8.
          long bucketHash = termRecord.wordsHash[r] / (Long.MAX_VALUE / currentNumBuckets);
          termRecord.bucketPosition[r] = HEADER_SIZE + (bucketHash * HASH_BUCKET_SIZE);
          int lockIndex = (int)((termRecord.bucketPosition[r] * NUM_LOCKS) / hashRegionSize);
          termRecord.lockMap[lockIndex][termRecord.lockMapIndex[lockIndex]] = r;
          termRecord.lockMapIndex[lockIndex]++;
        }
        // Locks are taken one at a time in ascending index, never two at once, so this path never
        // waits on a lower lock while holding a higher one, the order the all-locks operations
        // also use.
        for (int lockIndex = 0; lockIndex < NUM_LOCKS; lockIndex++) {
          int length = termRecord.lockMapIndex[lockIndex];
          if (length != 0) {
            Lock hashLock = hashLocks[lockIndex];
            hashLock.lock();
            try {
              // If the storage had to be reopened, the lock was dropped meanwhile, so the grouping
              // may be stale and the record is retried.
              if (checkSuspended(hashLock, hashConditions[lockIndex])) {
                continue terms;
              }
              checkForOpen();
              checkForWrite();
              // A changed bucket count or type means a rehash ran after grouping, so the computed
              // positions no longer apply.
              if (currentNumBuckets != numHashBuckets || fileType != TYPE_BYTE_BUFFER) {
                continue terms;
              }
              for (int mapIndex = 0; mapIndex < length; mapIndex++) {
                int recordIndex = termRecord.lockMap[lockIndex][mapIndex];
                long key = termRecord.wordsHash[recordIndex];
                // Example: with 1 GB sectors, position 1073741888 is sector 1, offset 64.
                int hashSectorIndex = (int)(termRecord.bucketPosition[recordIndex] / hashSectorSize);
                int hashSectorOffset = (int)(termRecord.bucketPosition[recordIndex] % hashSectorSize);
                boolean newEntry = add(hashSectorIndex, hashSectorOffset, key);
                if (newEntry) {
                  boolean needRestart;
                  try {
                    // Only a new key can push size up to threshold; in that case the lock is
                    // released for the rehash and the whole record retried, since every position
                    // depends on numHashBuckets.
                    needRestart = rehash(hashLock);
                  } catch (IOException ex) {
                    throw new DiscoveryRuntimeException(ex);
                  }
                  if (needRestart) {
                    continue terms;
                  }
                }
              }
            } finally {
              hashLock.unlock();
            }
          }
        }
        complete = true;
      }
    }
  }

  /**
   * Slots fill left to right and nothing is removed, so the first zero slot ends the search; when
   * all three are taken, the two overflow indexes stored after them are followed.
   */
  private boolean contains(int hashSectorIndex, int hashSectorOffset, long key) {
    ByteBuffer hashSector = hashSectors[hashSectorIndex];
    final int numHashEntries = NUM_HASH_ENTRIES_PER_BUCKET;
    for (int i = 0; i < numHashEntries; i++) {
      long curKey = hashSector.getLong(hashSectorOffset + (i * 8));
      if (curKey == 0) {
        return false;
      } else if (key == curKey) {
        return true;
      }
    }
    // resort to finding it in the overflow.
    final int[] overflowBucketIndexes = new int[] {
      hashSector.getInt(hashSectorOffset + (numHashEntries * 8)),
      hashSector.getInt(hashSectorOffset + (numHashEntries * 8) + 4)
    };
    return overflowContains(overflowBucketIndexes, key);
  }

  /**
   * Walks the overflow tree: index 0 of a pair names a four-key bucket, index 1 a three-key bucket
   * whose own pair, stored after its keys, replaces this pair for the next round. A zero index or
   * a zero key ends the search.
   */
  private boolean overflowContains(int[] overflowBucketIndexes, long key) {
    boolean traverseNextBucket;
    do {
      traverseNextBucket = false;
      for (int counter = 0; counter < overflowBucketIndexes.length && overflowBucketIndexes[counter] != 0; counter++) {
        boolean chained = counter == overflowBucketIndexes.length - 1;
        // Overflow indexes count 32-byte buckets from the start of the overflow region; e.g. index
        // 3 is byte 96, which lies in sector 0 for any sector size above 96.
        long overflowPosition = (long)overflowBucketIndexes[counter] * OVERFLOW_BUCKET_SIZE;
        int overflowSectorNumber = (int)(overflowPosition / overflowSectorSize);
        ByteBuffer overflowSector = overflowSectors[overflowSectorNumber];
        int overflowOffset = (int)(overflowPosition % overflowSectorSize);
        final int numOverflowEntries = chained ? CHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET : UNCHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET;
        for (int i = 0; i < numOverflowEntries; i++) {
          long curKey = overflowSector.getLong(overflowOffset + (i * 8));
          if (curKey == 0) {
            return false;
          } else if (key == curKey) {
            return true;
          }
        }
        if (chained) {
          overflowBucketIndexes[0] = overflowSector.getInt(overflowOffset + (numOverflowEntries * 8));
          overflowBucketIndexes[1] = overflowSector.getInt(overflowOffset + (numOverflowEntries * 8) + 4);
          traverseNextBucket = true;
        }
      }
    } while (traverseNextBucket);
    return false;
  }

  /**
   * Returns true only when the key was stored; a duplicate returns false and leaves numEntries
   * alone, so retries in internWords are not counted twice.
   */
  private boolean add(int hashSectorIndex, int hashSectorOffset, long key) {
    ByteBuffer hashSector = hashSectors[hashSectorIndex];
    final int numHashEntries = NUM_HASH_ENTRIES_PER_BUCKET;
    for (int i = 0; i < numHashEntries; i++) {
      long curKey = hashSector.getLong(hashSectorOffset + (i * 8));
      if (curKey == 0) {
        hashSector.putLong(hashSectorOffset + (i * 8), key);
        numEntries.getAndIncrement();
        return true;
      } else if (key == curKey) {
        return false;
      }
    }

    //resort to putting it in the overflow.
    final int overflowBucketIndexesPosition = hashSectorOffset + (numHashEntries * 8);
    final int[] overflowBucketIndexes = new int[] {
      hashSector.getInt(overflowBucketIndexesPosition),
      hashSector.getInt(overflowBucketIndexesPosition + 4)
    };
    return overflowAdd(hashSector, overflowBucketIndexesPosition, overflowBucketIndexes, key);
  }

  /**
   * Looks for a free slot along the same path as overflowContains, keeping parentSector and
   * overflowBucketIndexesPosition on the last pair visited, so a new bucket is linked into a pair
   * that has a zero index.
   */
  private boolean overflowAdd(ByteBuffer parentSector, int overflowBucketIndexesPosition, int[] overflowBucketIndexes, long key) {
    boolean traverseNextBucket;
    do {
      traverseNextBucket = false;
      for (int counter = 0; counter < overflowBucketIndexes.length && overflowBucketIndexes[counter] != 0; counter++) {
        boolean chained = counter == overflowBucketIndexes.length - 1;
        long overflowPosition = (long)overflowBucketIndexes[counter] * OVERFLOW_BUCKET_SIZE;
        int overflowSectorNumber = (int)(overflowPosition / overflowSectorSize);
        ByteBuffer overflowSector;
        try {
          overflowSector = overflowSectors[overflowSectorNumber];
        } catch (ArrayIndexOutOfBoundsException ex) {
          String msg;
          // A sector number far past the 64-slot array points to damage rather than growth.
          if (overflowSectorNumber > 1000) {
            msg = "Term set '" + filePath + "' is corrupted";
          } else {
            msg = "Term set '" + filePath + "' maxed out its overflow sectors";
          }
          throw new DiscoveryRuntimeException(msg, ex);
        }
        int overflowOffset = (int)(overflowPosition % overflowSectorSize);
        final int numOverflowEntries = chained ? CHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET : UNCHAINED_NUM_OVERFLOW_ENTRIES_PER_BUCKET;
        for (int i = 0; i < numOverflowEntries; i++) {
          long curKey = overflowSector.getLong(overflowOffset + (i * 8));
          if (curKey == 0) {
            overflowSector.putLong(overflowOffset + (i * 8), key);
            numEntries.getAndIncrement();
            return true;
          } else if (key == curKey) {
            return false;
          }
        }
        if (chained) {
          traverseNextBucket = true;
          parentSector = overflowSector;
          overflowBucketIndexesPosition = overflowOffset + (numOverflowEntries * 8);
          overflowBucketIndexes[0] = overflowSector.getInt(overflowBucketIndexesPosition);
          overflowBucketIndexes[1] = overflowSector.getInt(overflowBucketIndexesPosition + 4);
        }
      }
    } while (traverseNextBucket);
    // getAndAdd reserves a distinct 32-byte bucket for each concurrent caller, even before its
    // sector exists; e.g. with 8192-byte sectors, position 8192 needs sector 1.
    long newOverflowPosition = overflowRegionSize.getAndAdd(OVERFLOW_BUCKET_SIZE);
    int newOverflowSectorNumber = (int)(newOverflowPosition / overflowSectorSize);
    // The while loop rechecks under overflowAllocLock because another thread may already have
    // added the needed sector; each new sector is charged to the memory manager first.
    if (newOverflowSectorNumber >= numOverflowSectors) {
      overflowAllocLock.lock();
      RandomAccessFile termSetFile = null;
      try {
        termSetFile = new RandomAccessFile(filePath, "rw");
        FileChannel termSetChannel = termSetFile.getChannel();
        while (numOverflowSectors <= newOverflowSectorNumber) {
          long numBytes = overflowMemorySize(overflowSectorSize, isMapped);
          if (!memoryManager.allocateMemory(numBytes, true)) {
            throw new DiscoveryOutOfMemoryException(numBytes);
          }
          ByteBuffer newSector;
          if (isMapped) {
            // A new overflow sector is mapped right after the hash region and the existing
            // overflow sectors, growing the file.
            MappedByteBuffer mappedSector = termSetChannel.map(FileChannel.MapMode.READ_WRITE, hashRegionSize + (numOverflowSectors * overflowSectorSize), overflowSectorSize);
            if (MEMORY_MAP_PRELOAD_SECTORS) {
              mappedSector.load();
            }
            newSector = mappedSector;
          } else {
            newSector = ByteBuffer.allocate((int)overflowSectorSize);
          }
          overflowSectors[numOverflowSectors] = newSector;
          numOverflowSectors++;
        }
      } catch (IOException ioException) {
        throw new DiscoveryRuntimeException(ioException);
      } finally {
        overflowAllocLock.unlock();
        if (termSetFile != null) {
          try { termSetFile.close(); } catch (IOException ex) {}
        }
      }
    }
    ByteBuffer newOverflowSector = overflowSectors[newOverflowSectorNumber];
    // Write the key in the first overflow bucket
    newOverflowSector.putLong((int)(newOverflowPosition % overflowSectorSize), key);

    // Counted before linking; readers can reach the key only once the parent index below is set.
    numEntries.getAndIncrement();
    // Now update the parent sector's overflow index for where the new bucket has been allocated.
    boolean updated = false;
    // The new bucket goes into the first zero index of the last pair walked, as index = position /
    // 32; e.g. position 64 becomes index 2.
    for (int i = 0; i < overflowBucketIndexes.length; i++) {
      if (overflowBucketIndexes[i] == 0) {
        int newOverflowBucketIndex = (int)(newOverflowPosition / OVERFLOW_BUCKET_SIZE);
        parentSector.putInt(overflowBucketIndexesPosition + (i * 4), newOverflowBucketIndex);
        updated = true;
        break;
      }
    }
    // The walk above stops only at a pair with a zero index, so a full pair here means the links
    // are inconsistent.
    if (!updated) {
      throw new IllegalStateException();
    }
    return true;
  }

  /**
   * Requires an open set. For byte buffer tables the flag is set only while sortedNumEntries still
   * equals numEntries.
   */
  public TermIterator iterator() {
    checkForOpen();
    TermIterator termIter;
    if (fileType == TYPE_HASH_SET || fileType == TYPE_TREE_SET) {
      final Iterator<Long> setIter;
      if (fileType == TYPE_HASH_SET) {
        setIter = hashSet.iterator();
      } else {
        setIter = treeSet.iterator();
      }
      termIter = new TermIterator() {
        public boolean hasNext() {
          return setIter.hasNext();
        }

        public long next() {
          return setIter.next();
        }
      };
    } else {
      int flags = 0;
      if (sortedNumEntries == numEntries.get()) {
        flags |= ALREADY_SORTED_FLAG;
      }
      termIter = new TermSetIterator(this, flags);
    }
    return termIter;
  }

  /**
   * Returns the number of terms in this term set which are also in the other
   * term set.
   */
  public long numMatches(TermSet other) {
    // Force lock in creation order of the sets to prevent deadlocks; two sets may share a column id.
    // Lock 0 of each set keeps Java set writers out while the sets are iterated.
    final boolean thisFirst = this.lockOrder < other.lockOrder;
    // The rehash read locks are taken after lock 0 of both sets, matching rehash, which takes its
    // write lock after the hash locks.
    if (thisFirst) {
      hashLocks[0].lock();
      other.hashLocks[0].lock();
      rehashLock.readLock().lock();
      other.rehashLock.readLock().lock();
    } else {
      other.hashLocks[0].lock();
      hashLocks[0].lock();
      other.rehashLock.readLock().lock();
      rehashLock.readLock().lock();
    }
    try {
      checkForOpen();
      long numMatches = 0;
      long thisSize = this.size();
      long otherSize = other.size();
      // Two hash sets: the smaller one is iterated and probed against the larger, because
      // numMatchesBySet iterates its argument.
      if (this.fileType == TYPE_HASH_SET && other.fileType == TYPE_HASH_SET) {
        if (thisSize < otherSize) {
          numMatches = other.numMatchesBySet(this);
        } else {
          numMatches = this.numMatchesBySet(other);
        }
      } else {
        // Otherwise a set under a tenth of the other's size, or the partner of a hash set, is the
        // one iterated; sets of similar size with no hash set are merged.
        if ((thisSize < otherSize / 10) || other.fileType == TYPE_HASH_SET) {
          numMatches = other.numMatchesBySet(this);
        } else if ((otherSize < thisSize / 10) || fileType == TYPE_HASH_SET) {
          numMatches = this.numMatchesBySet(other);
        } else {
          // Merge walk: it advances whichever key is smaller and counts equal keys, relying on
          // both iterators giving ascending keys; e.g. [3, 5, 9] and [5, 9, 12] give 2. It stops
          // as soon as either side runs out.
          TermIterator iterA = this.iterator();
          TermIterator iterB = other.iterator();
          if (!iterA.hasNext() || !iterB.hasNext()) {
            // An empty side means no matches; the finally block still releases every lock.
            return numMatches;
          }
          long keyA = iterA.next();
          long keyB = iterB.next();
          for (;;) {
            if (keyA < keyB) {
              if (!iterA.hasNext()) {
                break;
              }
              keyA = iterA.next();
            } else if (keyB < keyA) {
              if (!iterB.hasNext()) {
                break;
              }
              keyB = iterB.next();
            } else {
              // keyA == keyB
              numMatches++;
              if (!iterA.hasNext() || !iterB.hasNext()) {
                break;
              }
              keyA = iterA.next();
              keyB = iterB.next();
            }
          }
        }
      }
      return numMatches;
    } finally {
      // Unlocks in reverse of the acquisition order.
      if (thisFirst) {
        rehashLock.readLock().unlock();
        other.rehashLock.readLock().unlock();
        other.hashLocks[0].unlock();
        hashLocks[0].unlock();
      } else {
        other.rehashLock.readLock().unlock();
        rehashLock.readLock().unlock();
        hashLocks[0].unlock();
        other.hashLocks[0].unlock();
      }
    }
  }

  /**
   * Iterates smallSet and probes this set for each key, using this set's own bucket layout for
   * byte buffer tables.
   */
  private long numMatchesBySet(TermSet smallSet) {
    long numMatches = 0;

    TermIterator iter = smallSet.iterator();
    if (fileType == TYPE_HASH_SET) {
      while (iter.hasNext()) {
        if (hashSet.contains(iter.next())) {
          numMatches++;
        }
      }
    } else if (fileType == TYPE_TREE_SET) {
      while (iter.hasNext()) {
        if (treeSet.contains(iter.next())) {
          numMatches++;
        }
      }
    } else {
      int hashSectorIndex = 0;
      while (iter.hasNext()) {
        long key = iter.next();
        // Same key-range bucket math as internWords; numMatches holds the read lock, so
        // numHashBuckets cannot change mid-loop.
        long bucketHash = key / (Long.MAX_VALUE / numHashBuckets);
        long bucketPosition = HEADER_SIZE + (bucketHash * HASH_BUCKET_SIZE);
        int newHashSectorIndex = (int)(bucketPosition / hashSectorSize);
        if (newHashSectorIndex != hashSectorIndex) {
          hashSectorIndex = newHashSectorIndex;
        }
        int hashSectorOffset = (int)(bucketPosition % hashSectorSize);
        if (contains(hashSectorIndex, hashSectorOffset, key)) {
          numMatches++;
        }
      }
    }
    return numMatches;
  }

  /**
   * Sorts the keys in memory so later iteration is faster. Does nothing
   * unless the set is a byte buffer set with entries added since the last sort.
   */
  public void optimizeForIterating() {
    if (fileType != TYPE_BYTE_BUFFER) {
      return;
    }
    // Nothing was added since the last sort, so locking is skipped entirely.
    if (sortedNumEntries == numEntries.get()) {
      return;
    }
    hashLocks[0].lock();
    try {
      checkSuspended0();
      // All sixteen locks keep writers out while the table is reordered.
      for (int i = 1; i < NUM_LOCKS; i++) {
        hashLocks[i].lock();
      }
      try {
        checkForOpen();
        checkForWrite();
        // The work is done by walking a SORT_FLAG iterator to its end; the count saved afterwards
        // lets iterator() pass ALREADY_SORTED_FLAG.
        TermIterator iter = new TermSetIterator(this, SORT_FLAG);
        while (iter.hasNext()) {
          iter.next();
        }
        sortedNumEntries = numEntries.get();
      } finally {
        for (int i = NUM_LOCKS - 1; i > 0; i--) {
          hashLocks[i].unlock();
        }
      }
    } finally {
      hashLocks[0].unlock();
    }
  }

  /**
   * Replaces the contents with an empty table of the given capacity under all locks: the memory
   * charge is returned, the current file is deleted or queued for deletion, and a fresh file with
   * the next marker is opened and made current.
   */
  public void clear(long initialEntryCapacity) {
    hashLocks[0].lock();
    try {
      checkSuspended0();
      // Lock all locks to make sure nothing else is running.
      for (int i = 1; i < NUM_LOCKS; i++) {
        hashLocks[i].lock();
      }
      try {
        checkForOpen();
        checkForWrite();
        memoryManager.releaseMemory(memorySize(), true);
        // Delete the current file, or schedule its deletion if that fails.
        if (! filePath.delete()) {
          DiscoveryManager.Provider.getInstance().getIndexManager().deleteEventually(filePath);
        }
        isOpen = false;
        hashSet = null;
        treeSet = null;
        hashSectors = null;
        overflowSectors = null;
        // The next marker gives the reopened set a name different from the file just deleted.
        filePath = nextCommitFile(filePath);
        openInternal(capacityToRegionSize(initialEntryCapacity), loadFactor);
        writeCommitMarker();
      } catch (IOException ex) {
        throw new DiscoveryRuntimeException(ex);
      } finally {
        for (int i = NUM_LOCKS - 1; i > 0; i--) {
          hashLocks[i].unlock();
        }
      }
    } finally {
      hashLocks[0].unlock();
    }
  }

  /**
   * Writes pending changes without closing; an IOException surfaces as IllegalStateException.
   */
  public void commit() {
    try {
      commitInternal(false, null);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Commits once every record from createTermRecordForCommit has been
   * committed, or after waiting at most the commit window.
   */
  public void commit(TermRecord commitRecord) {
    try {
      commitInternal(false, commitRecord);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Takes all locks in ascending order, commits with the close flag and drops the storage; later
   * writers wait until resume and then reopen from the file on first use.
   */
  public void suspend() throws IOException {
    for (int i = 0; i < NUM_LOCKS; i++) {
      hashLocks[i].lock();
    }
    try {
      // Suspending twice does nothing more; the finally block still releases all locks.
      if (isSuspended) {
        return;
      }
      if (isOpen) {
        commitInternal(true, null);
      }
      isSuspended = true;
      isOpen = false;
      hashSet = null;
      treeSet = null;
      hashSectors = null;
      overflowSectors = null;
    } finally {
      for (int i = NUM_LOCKS - 1; i >= 0; i--) {
        hashLocks[i].unlock();
      }
    }
  }

  /**
   * Clears the flag under all locks and wakes every waiter on all sixteen conditions; the storage
   * is reopened by the first writer that finds it null, not here.
   */
  public void resume() {
    for (int i = 0; i < NUM_LOCKS; i++) {
      hashLocks[i].lock();
    }
    try {
      isSuspended = false;
      for (int i = 0; i < NUM_LOCKS; i++) {
        hashConditions[i].signalAll();
      }
    } finally {
      for (int i = NUM_LOCKS - 1; i >= 0; i--) {
        hashLocks[i].unlock();
      }
    }
  }

  /**
   * Before open, reports whether mapping has been requested; afterwards, whether it is in effect.
   */
  public boolean isMemoryMapped() {
    return !isOpen ? forceMapped : isMapped;
  }

  /**
   * Forces the term set to be converted from in-memory to a memory-mapped
   * file, rehashing it if it is open and not yet mapped. Requires a 64-bit JVM.
   */
  public void convertToMemoryMapped() throws IOException {
    // Mapping needs a 64-bit JVM, so 32-bit ones fail at once.
    if (ARCHBITS != 64) {
      throw new IllegalStateException();
    }
    hashLocks[0].lock();
    try {
      checkForWrite();
      forceMapped = true;
      // rehash sees forceMapped && !isMapped and rebuilds the set as a mapped byte buffer table
      // even below the size thresholds.
      if (isOpen && !isMapped) {
        rehash();
      }
    } finally {
      hashLocks[0].unlock();
    }
  }

  /**
   * The current contents are committed and closed first; after that, writes and any reopen throw
   * DiscoveryFatalOutOfMemoryException.
   */
  public void outOfMemory() throws IOException {
    isOutOfMemory = true;
    closeForWriting();
  }

  /**
   * Does nothing if the set is not open or already closed; otherwise it commits with closeFile
   * true, which releases the memory charge and refuses further writes.
   */
  public void closeForWriting() throws IOException {
    if (isOpen && !isClosedForWriting) {
      commitInternal(true, null);
    }
  }

  private void checkForOpen() {
    if (!isOpen) {
      throw new DiscoveryRuntimeException("Term table is not open: " + filePath);
    }
  }

  private void checkForWrite() {
    if (isOutOfMemory) {
      throw new DiscoveryFatalOutOfMemoryException();
    } else if (isClosedForWriting) {
      throw new DiscoveryRuntimeException("Term table is closed for writing: " + filePath);
    }
  }

  /**
   * Called holding lock 0. Waiting on condition 0 releases that lock; after resume, storage left
   * null by suspend is reopened from the same file under all locks, checked again once they are
   * held.
   */
  private void checkSuspended0() {
    while (isSuspended) {
      hashConditions[0].awaitUninterruptibly();
    }
    if (hashSet == null && treeSet == null && hashSectors == null) {
      for (int i = 1; i < NUM_LOCKS; i++) {
        hashLocks[i].lock();
      }
      try {
        if (hashSet == null && treeSet == null && hashSectors == null) {
          try {
            openInternal(hashRegionSize, loadFactor);
          } catch (IOException ex) {
            throw new DiscoveryRuntimeException(ex);
          }
        }
      } finally {
        for (int i = NUM_LOCKS - 1; i > 0; i--) {
          hashLocks[i].unlock();
        }
      }
    }
  }

  /**
   * Waits while suspended. If the storage has been released, the given lock
   * is temporarily released so the set can be reopened under all locks.
   * Returns true if the lock was released.
   */
  private boolean checkSuspended(Lock lock, Condition condition) {
    while (isSuspended) {
      condition.awaitUninterruptibly();
    }
    boolean releasedLock = false;
    if (hashSet == null && treeSet == null && hashSectors == null) {
      releasedLock = true;
      // The caller's lock must be dropped because all locks are then taken from 0 upward; holding
      // a higher one while waiting for lower ones could deadlock with rehash or commit.
      lock.unlock();
      try {
        hashLocks[0].lock();
        while (isSuspended) {
          hashConditions[0].awaitUninterruptibly();
        }
        for (int i = 1; i < NUM_LOCKS; i++) {
          hashLocks[i].lock();
        }
        try {
          if (hashSet == null && treeSet == null && hashSectors == null) {
            try {
              openInternal(hashRegionSize, loadFactor);
            } catch (IOException ex) {
              throw new DiscoveryRuntimeException(ex);
            }
          }
        } finally {
          // Releases all sixteen, including lock 0 taken above; the caller's lock is taken again
          // in the outer finally.
          for (int i = NUM_LOCKS - 1; i >= 0; i--) {
            hashLocks[i].unlock();
          }
        }
      } finally {
        lock.lock();
      }
    }
    return releasedLock;
  }

  private void commitInternal(boolean closeFile, TermRecord commitRecord) throws IOException {
    hashLocks[0].lock();
    try {
      // A suspended set was already committed by suspend, so only the close request is recorded.
      if (isSuspended) {
        if (closeFile) {
          isClosedForWriting = true;
        }
        return;
      }
      checkForOpen();
      if (commitRecord != null) {
        // The last record of the window wakes every waiter, and the others wait out the rest of
        // the window. Example: a record started 5000 ms ago waits at most 15000 ms, and a zero
        // commitStartTime waits the full 20000 ms. Waiting gives up lock 0.
        commitWindowSet.remove(commitRecord);
        if (commitWindowSet.size() == 0) {
          commitCondition.signalAll();
        } else {
          try {
            long waitTime = COMMIT_WINDOW_MILLIS;
            if (commitRecord.commitStartTime != 0) {
              waitTime -= (System.currentTimeMillis() - commitRecord.commitStartTime);
            }
            if (waitTime > 0) {
              commitCondition.await(waitTime, TimeUnit.MILLISECONDS);
            }
          } catch (InterruptedException ex){
            // no way out of this I guess.
          }
        }
      }
      // Checked again because the wait released lock 0 and suspend may have run meanwhile.
      if (isSuspended) {
        if (closeFile) {
          isClosedForWriting = true;
        }
        return;
      }
      // Lock all locks except first because we already got it
      for (int i = 1; i < NUM_LOCKS; i++) {
        hashLocks[i].lock();
      }
      try {
        long currentSize = size();
        // Unchanged since the last commit means nothing is written, though a close request still
        // releases memory below.
        if (commitNumEntries != currentSize) {
          commitNumEntries = currentSize;
          if (fileType == TYPE_HASH_SET || fileType == TYPE_TREE_SET || !isMapped) {
            // Writes the full contents to the file with the next marker, points the commit marker
            // at the new one, then deletes the previous file. findGoodFile keeps only the file
            // that the marker names.
            File nextFile = nextCommitFile(filePath);
            writeFile(nextFile, closeFile);
            File oldFile = filePath;
            filePath = nextFile;
            writeCommitMarker();
            if (!oldFile.delete()) {
              DiscoveryManager.Provider.getInstance().getIndexManager().deleteEventually(oldFile);
            }
          } else {
            // A mapped table already is the file: updating the header and forcing every sector to
            // disk makes up the commit.
            setFileHeader(closeFile);
            for (int i = 0; i < numHashSectors; i++) {
              ((MappedByteBuffer)hashSectors[i]).force();
            }
            for (int i = 0; i < numOverflowSectors; i++) {
              ((MappedByteBuffer)overflowSectors[i]).force();
            }
          }
          // From now on a rehash commits the new table it swaps in.
          needRehashCommit = true;
        }
        if (closeFile) {
          // memorySize is read before isClosedForWriting is set, since it reports 0 afterwards.
          memoryManager.releaseMemory(memorySize(), true);
          isClosedForWriting = true;
        }
      } finally {
        for (int i = NUM_LOCKS - 1; i > 0; i--) {
          hashLocks[i].unlock();
        }
      }
    } finally {
      hashLocks[0].unlock();
    }
  }

  private String readCommitMarker() throws IOException {
    File commitMarkerFile = new File(tableIndexDir, columnId + COMMIT_MARKER_EXTENSION);
    String commitMarker;
    if (commitMarkerFile.exists()) {
      // Each byte of the marker file is one character.
      byte[] byteBuf = new byte[100];
      FileInputStream stream = new FileInputStream(commitMarkerFile);
      // Reads at most 100 bytes in one call; a missing file gives null and an empty one gives the
      // empty string.
      int len = stream.read(byteBuf);
      stream.close();
      StringBuilder strBuf = new StringBuilder();
      for (int i = 0; i < len; i++) {
        strBuf.append((char)byteBuf[i]);
      }
      commitMarker = strBuf.toString();
    } else {
      commitMarker = null;
    }
    return commitMarker;
  }

  private void writeCommitMarker() throws IOException {
    String fileName = filePath.getName();
    String columnIdString = columnId;
    // The marker is the part of the file name between the column id and the first dot; e.g. column
    // 12345 with file 12345BA.terms gives BA.
    String commitMarker = fileName.substring(columnIdString.length(), fileName.indexOf('.'));
    File commitMarkerFile = new File(tableIndexDir, columnId + COMMIT_MARKER_EXTENSION);
    // Each character of the marker is written as one byte.
    byte[] byteBuf = new byte[commitMarker.length()];
    for (int i = 0; i < commitMarker.length(); i++) { 
      byteBuf[i] = (byte)commitMarker.charAt(i);
    }
    FileOutputStream stream = new FileOutputStream(commitMarkerFile);
    stream.write(byteBuf);
    stream.close();
  }

  private File findGoodFile() throws IOException {
    File goodFile = null;
    String commitMarker = readCommitMarker();
    // Keep the terms file named by the commit marker and delete the other
    // terms files of this column.
    String columnIdString = this.columnId;
    String[] allFiles = tableIndexDir.list();
    for (String fileName : allFiles) {
      if (fileName.length() > columnIdString.length()) {
        char ch = fileName.charAt(columnIdString.length());
        // The character after the column id must be a marker letter, so for column 12 a file
        // 123A.terms (next character a digit) is skipped and left alone.
        if (!fileName.startsWith(columnIdString) || !fileName.endsWith(TERMS_FILE_EXTENSION) || Character.isDigit(ch) || ch == '.' || ch == '_') {
          continue;
        }
        File indexFile = new File(tableIndexDir, fileName);
        if (fileName.equals(columnIdString + commitMarker + TERMS_FILE_EXTENSION)) {
          goodFile = indexFile;
        } else {
          // Every other terms file of this column, such as one left by an interrupted commit or
          // rehash, is deleted or queued for deletion.
          if (!indexFile.delete()) {
            DiscoveryManager.Provider.getInstance().getIndexManager().deleteEventually(indexFile);
          }
        }
      }
    }
    if (goodFile == null) {
      // With no surviving file the set starts over at marker A, and any stale marker file is
      // removed.
      goodFile = new File(tableIndexDir, columnIdString + "A" + TERMS_FILE_EXTENSION);
      File commitMarkerFile = new File(tableIndexDir, columnId + COMMIT_MARKER_EXTENSION);
      if (commitMarkerFile.exists() && ! commitMarkerFile.delete()) {
        throw new IOException("Unable to delete file: " + commitMarkerFile);
      }
    }
    return goodFile;
  }

  private File nextCommitFile(File currentFile) {
    String fileName = currentFile.getName();
    String columnIdString = columnId;
    // Builds the file for the following marker in the same directory, e.g. 12345AZ.terms becomes
    // 12345BA.terms.
    String marker = fileName.substring(columnIdString.length(), fileName.indexOf('.'));
    String newMarker = nextCommitMarker(marker);
    return new File(currentFile.getParent(), columnIdString + newMarker + TERMS_FILE_EXTENSION);
  }

  /**
   * Counts in letters: the rightmost character below Z is incremented and everything after it
   * reset to A, while an all-Z marker grows by one letter. Examples: A to B, AZ to BA, ZZ to AAA,
   * and the empty marker to A.
   */
  private static String nextCommitMarker(String marker) {
    int index = marker.length() - 1;
    for (; index >= 0 ; index--) {
      char ch = marker.charAt(index);
      if (ch < 'Z') {
        break;
      }
    }
    StringBuilder buf = new StringBuilder();
    if (index != -1) {
      if (index > 0) {
        buf.append(marker.substring(0, index));
      }
      buf.append((char)(marker.charAt(index) + 1));
      for (int i = buf.length(); i < marker.length(); i++) {
        buf.append('A');
      }
    } else {
      for (int i = 0; i < marker.length() + 1; i++) {
        buf.append('A');
      }
    }
    return buf.toString();
  }

  private boolean rehash() throws IOException {
    // Runs when mapping is forced but not yet in effect, or when size has reached threshold;
    // returns false when no rehash is needed, either before or after taking the locks.
    if (isOpen && ( (forceMapped && !isMapped) || size() >= threshold)) {
      hashLocks[0].lock();
      try {
        // Checking again inside the lock because we couldn't check before
        // getting the above lock.
        checkSuspended0();
        // Grab all the locks so that nothing can read or write to the table
        // until this rehash has been completed.
        for (int i = 1; i < NUM_LOCKS; i++) {
          hashLocks[i].lock();
        }
        // Take the write lock so no numMatches call iterates over the set
        // while it is being replaced.
        rehashLock.writeLock().lock();
        try {
          // Check again, in case someone else did the rehash before we got here.
          if (!isOpen || ((!forceMapped || isMapped) && size() < threshold)) {
            return false;
          }
          // They can be big. Get more room.
          long oldHashRegionSize = hashRegionSize;
          long newHashRegionSize = oldHashRegionSize * REHASH_MULTIPLE;
          // A Java set grows by itself, so only the accounting and threshold follow the doubled
          // size; e.g. 4096 to 8192 charges 5 * 8192 - 5 * 4096 = 20480 more bytes and sets
          // threshold to 254 * 3 * 1.75 = 1333. Reaching 16384 bytes converts the set to a byte
          // buffer table.
          if (!forceMapped && (fileType == TYPE_HASH_SET || fileType == TYPE_TREE_SET) &&
              (ARCHBITS != 64 || newHashRegionSize < MEMORY_MAP_BYTES_THRESHOLD) &&
              newHashRegionSize < TYPE_BYTE_BUFFER_BYTES_THRESHOLD) {
            // There is still enough room to keep using a local set.
            long additionalBytes = hashMemorySize(newHashRegionSize, fileType, false) -
                                   hashMemorySize(oldHashRegionSize, fileType, false);
            if (!memoryManager.allocateMemory(additionalBytes, true)) {
              throw new DiscoveryOutOfMemoryException(additionalBytes);
            }
            hashRegionSize = newHashRegionSize;
            threshold = (long)(((hashRegionSize - HEADER_SIZE) / HASH_BUCKET_SIZE) * NUM_HASH_ENTRIES_PER_BUCKET * loadFactor);
            return true;
          } else {
            // We need to use a new temporary table and copy everything over
            // to it. This means the index directory needs to be accessible.
            TermSet rehashSet = new TermSet(tableIndexDir, columnId, memoryManager);
            rehashSet.filePath = nextCommitFile(filePath);
            rehashSet.forceMapped = forceMapped;
            // The new set opens with DEFAULT_LOAD_FACTOR, which this set adopts in the swap below.
            rehashSet.openInternal(newHashRegionSize, DEFAULT_LOAD_FACTOR);
            // Keep the commit marker on the current file until the copy is complete.
            writeCommitMarker();
            // Now copy the keys from the current set to the new set.
            TermIterator iter = iterator();
            try {
              while (iter.hasNext()) {
                // addForRehash takes no locks, since no other thread can see the new set yet, and
                // it never checks the threshold.
                rehashSet.addForRehash(iter.next());
              }
            } catch (DiscoveryOutOfMemoryException ex) {
              // On running out of memory the partial new set's charge is returned, and the
              // exception reports both amounts.
              long size = rehashSet.memorySize();
              memoryManager.releaseMemory(size, true);
              throw new DiscoveryOutOfMemoryException(size + ex.getBytesNeeded());
            }
            rehashSet.setFileHeader(false);
            long oldMemSize = memorySize();
            File oldFilePath = filePath;
            // Every storage and state field comes from the new set; the hash locks, conditions and
            // rehashLock stay this set's own, so waiting threads keep using the same objects.
            // currentTermId and commitWindowSet are kept as well.
            this.isMapped = rehashSet.isMapped;
            this.forceMapped = rehashSet.forceMapped;
            this.isOutOfMemory = rehashSet.isOutOfMemory;
            this.isSuspended = rehashSet.isSuspended;
            this.isOpen = rehashSet.isOpen;
            this.isClosedForWriting = rehashSet.isClosedForWriting;
            this.memoryManager = rehashSet.memoryManager;
            this.fileType = rehashSet.fileType;
            this.tableIndexDir = rehashSet.tableIndexDir;
            this.columnId = rehashSet.columnId;
            this.filePath = rehashSet.filePath;
            this.loadFactor = rehashSet.loadFactor;
            this.threshold = rehashSet.threshold;
            this.numEntries = rehashSet.numEntries;
            this.sortedNumEntries = rehashSet.sortedNumEntries;
            this.commitNumEntries = rehashSet.commitNumEntries;
            this.hashRegionSize = rehashSet.hashRegionSize;
            this.hashSectorSize = rehashSet.hashSectorSize;
            this.numHashSectors = rehashSet.numHashSectors;
            this.numHashBuckets = rehashSet.numHashBuckets;
            this.hashSectors = rehashSet.hashSectors;
            this.hashSet = rehashSet.hashSet;
            this.treeSet = rehashSet.treeSet;
            this.overflowRegionSize = rehashSet.overflowRegionSize;
            this.overflowSectorSize = rehashSet.overflowSectorSize;
            this.numOverflowSectors = rehashSet.numOverflowSectors;
            this.overflowSectors = rehashSet.overflowSectors;
            this.overflowAllocLock = rehashSet.overflowAllocLock;
            // Releases the charge of the replaced storage, measured before the swap.
            memoryManager.releaseMemory(oldMemSize, true);
            // Commits only if this set had been read from a file or committed before; commit
            // re-enters lock 0 and the other hash locks, which are reentrant.
            if (needRehashCommit) {
              commit();
            }
            // Now the marker names the current file, and the old file is deleted.
            writeCommitMarker();
            if (! oldFilePath.delete()) {
              DiscoveryManager.Provider.getInstance().getIndexManager().deleteEventually(oldFilePath);
            }
          }
        } finally {
          rehashLock.writeLock().unlock();
          for (int i = NUM_LOCKS - 1; i > 0; i--) {
            hashLocks[i].unlock();
          }
        }
      } finally {
        hashLocks[0].unlock();
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Called holding one hash lock, which is released during rehash so that all locks can be taken
   * from lock 0 upward, then taken again before returning. Returns true whenever the threshold was
   * crossed, even if another thread did the rehash, telling internWords to restart.
   */
  private boolean rehash(Lock lockToRelease) throws IOException {
    if (isOpen && ((forceMapped && !isMapped) || size() >= threshold)) {
      // release the lock so it doesn't deadlock with the rehashLock.
      lockToRelease.unlock();
      try {
        rehash();
      } finally {
        // and re-acquire it when return.
        lockToRelease.lock();
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Adds a key to this set while it is being filled during a rehash.
   */
  private void addForRehash(long key) {
    // Same bucket placement as internWords, using the new set's numHashBuckets.
    long bucketHash = key / (Long.MAX_VALUE / numHashBuckets);
    long bucketPosition = HEADER_SIZE + (bucketHash * HASH_BUCKET_SIZE);
    int hashSectorIndex = (int)(bucketPosition / hashSectorSize);
    int hashSectorOffset = (int)(bucketPosition % hashSectorSize);
    add(hashSectorIndex, hashSectorOffset, key);
  }

  /** USED ONLY FOR TESTING!!!! */
  public static void main(String[] args) {
    try {
      // markerTest prints 10000 successive commit markers starting from the empty one: A to Z,
      // then AA, AB and so on.
      if (args.length > 0 && args[0].equals("markerTest")) {
        String marker = "";
        int counter = 10000;
        for (;;) {
          System.out.println(marker);
          marker = nextCommitMarker(marker);
          if (--counter == 0) {
            return;
          }
          try {
            Thread.sleep(10);
          } catch (InterruptedException ex) {
          }
        }
      }

      File dir = new File("/Users/devuser/projects/hashing");

      System.out.println("CREATE IN");
      long numEntries = DEFAULT_INITIAL_ENTRY_CAPACITY;
      TestMemoryManager testMemoryManager = new TestMemoryManager();
      // A 256-entry open gives a 4096-byte region, below 16 KB, so this set is a Java hash set.
      TermSet termSet = new TermSet(dir, "12345", testMemoryManager);
      termSet.open(numEntries, DEFAULT_LOAD_FACTOR);
      System.out.println("CREATE OUT");
      System.out.println("Initial file size = " + termSet.hashRegionSize);
      System.out.println("Hash sector size = " + termSet.hashSectorSize);
      System.out.println("Non-prime buckets = " + termSet.hashRegionSize / HASH_BUCKET_SIZE);
      System.out.println("Prime buckets = " + termSet.numHashBuckets);

      TermRecord record = termSet.createTermRecord(2);

      int halfElements = 1000;

      int numElementsInATermSet = halfElements * 2;

      TermSet[] termSets = new TermSet[4];

      for (int k = 0; k < 4; k++) {
        termSets[k] = new TermSet(dir, Integer.toString(((k + 1) * halfElements) + 1), testMemoryManager);
        // Forces the byte buffer table for these sets; 2000 entries give a 32768-byte region with
        // 1022 buckets and a threshold of 5365.
        termSets[k].DEFAULT_TYPE = TermSet.TYPE_BYTE_BUFFER;
        termSets[k].open(numElementsInATermSet, DEFAULT_LOAD_FACTOR);
        record = termSet.createTermRecord(numElementsInATermSet);
        record.wordsHashed = true;
        // Set k holds keys (k + 1) * 1000 + 1 to (k + 1) * 1000 + 2000, e.g. 1001..3000 and
        // 2001..4000, so neighbours share 1000 keys and sets two apart share none. Keys this small
        // all fall into bucket 0 and fill its overflow chain.
        for (int i = 0; i < numElementsInATermSet; i++) {
          record.wordsHash[i] = (k + 1) * halfElements + i + 1;
        }
        termSets[k].internWords(record);
        termSets[k].commit();
      }

      Thread[] threads = new Thread[4];
      // Four threads match every pair in both directions at once, exercising the lock ordering in
      // numMatches.
      for (int i = 0; i < threads.length; i++) {
        final int threadId = i;
        threads[i] = new Thread() {
          public void run() {
            for (int i = 0; i < threads.length; i++) {
              if (i != threadId) {
                long numMatches = termSets[threadId].numMatches(termSets[i]);
                System.out.println("numMatches between termSet-" + threadId + " and termSet-" + i + " = " + numMatches);
              }
            }
          }
        };
        threads[i].start();
      }
      for (Thread t : threads) {
        try {
          t.join();
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }

      long[] termIds = new long[1000];   // Word hashes recorded by the threads.
      System.out.println("PUT1");
      // Ten threads intern the same 1000 number strings into the shared set; duplicates are
      // ignored, and passing 661 entries grows its 4096-byte region to 8192 bytes, still a Java
      // set. Each thread joins the commit window and waits in commit(record) for the others.
      Thread[] threads2 = new Thread[10];
      for (int i2 = 0; i2 < threads2.length; i2++) {
        threads2[i2] = new Thread() {
          public void run() {
          System.out.println(" RUN IN " + this);
          TermRecord record = termSet.createTermRecordForCommit(2);
          for (int i = 0; i < termIds.length; i+=2) {
            record.words[0] = Integer.toString(i);
            record.words[1] = Integer.toString(i + 1);
            termSet.internWords(record);
            if ((i % 100000) == 0) {
              System.out.println("  P1 " + i);
            }
            if (record.wordsHash[0] <= 0 || record.wordsHash[1] <= 0) {
              System.out.println("BAD VALUES: " + record.wordsHash[0] + "-" +  record.wordsHash[1]);
            }
            termIds[i] = record.wordsHash[0];
            termIds[i + 1] = record.wordsHash[1];

          }
            System.out.println(" COMMIT " + this);
            termSet.commit(record);
            System.out.println(" RUN OUT " + this);
          }
        };
        threads2[i2].start();
      }
      for (Thread t : threads2) {
        try {
          t.join();
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }

      // Closing commits the set and returns its charge, so the printed total shows what the test
      // manager still counts.
      termSet.closeForWriting();
      System.out.println("CLOSED bytesAllocated = " + testMemoryManager.bytesAllocated());

    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Mutable long passed into readFile so that memory charged there is still known to
   * openInternal's finally block if readFile throws.
   */
  static class LongHolder {
    public long value;
    public LongHolder(long value) {
      this.value = value;
    }
  }
}
