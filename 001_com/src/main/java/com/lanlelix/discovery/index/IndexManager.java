package com.lanlelix.discovery.index;

import com.telrator.common.api.AttributeList;
import com.telrator.common.config.NewConfig;
import com.telrator.common.memory.MemoryResourceInfo;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Relational;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Table;
import com.telrator.server.task.TaskManager;
import com.lanlelix.discovery.DiscoveryManager;
import com.lanlelix.discovery.ex.DiscoveryFatalOutOfMemoryException;
import com.lanlelix.discovery.ex.DiscoveryOutOfMemoryException;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;
import com.lanlelix.discovery.logging.DiscoveryLogger;
import com.lanlelix.discovery.relationship.ColumnSet;
import com.lanlelix.discovery.util.TermSet;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndexManager {

	private static final DiscoveryLogger logger = DiscoveryLogger.getLogger(IndexManager.class);

	public static final Class[] PLUGIN_CLASSES = { DataIndexer.class, DataProfiler.class, CostBasedOptimizer.class };

	private static final long INDEX_DIRECTORY_UPDATE_INTERVAL = 10000;
	private static final long FILE_DELETION_POLL_INTERVAL = 5000;

	//files whose deletion failed and is retried by the deletion thread
	private final LinkedList<File> fileDeletionList = new LinkedList<File>();
	private Thread fileDeletionThread;

	private File indexDirectory;
	private String indexDirectoryPath;
	private long indexDirectoryLastUpdate;
	private Lock indexDirectoryLock;

	//Cache for scan workers
	private ConcurrentHashMap<ColumnSet, ColumnIndex> indexCache;

	private ArrayList<ColumnIndexGroup> pinnedGroups;
	private ArrayList<ColumnIndexGroup> blockedGroups;
	private HashSet<Long> blockedTasks;
	private HashMap<Integer, Long> totalCardinalityCache;
	private ColumnIndex nullIndex = new ColumnIndex();
	private boolean isShutdown;
	private long failedMemory;
	private RepositoryChangeListener changeListener;

	private HashMap<Integer, ColumnSet[][]> multiColumnIndexingPoolForScanId;

	public void initialize() {

		// The lock must exist before getIndexDirectory, which takes it.
		indexDirectoryLock = new ReentrantLock();
		try {
			getIndexDirectory();
		} catch (DiscoveryRuntimeException ex) {
			//we cannot throw an exception and fail server startup, so just log the error
			logger.log(ex);
			//delay notification until the index directory is actually needed
		}

		indexCache = new ConcurrentHashMap<ColumnSet, ColumnIndex>();
		pinnedGroups = new ArrayList<ColumnIndexGroup>();
		blockedGroups = new ArrayList<ColumnIndexGroup>();
		blockedTasks = new HashSet<Long>();
		totalCardinalityCache = new HashMap<Integer, Long>();

		multiColumnIndexingPoolForScanId = new HashMap<Integer, ColumnSet[][]>();

		changeListener = new IndexChangeListener();
		RepositoryManager rm = RepositoryManager.Provider.getInstance();
		//listen for removal events (event type 4) on the repository
		rm.getRepository().registerChangeListener(changeListener,
				(short) 2, (short) 32100,
				4, "IndexManager");

	}

	public void shutdown() {
		// The flag is set before clearing, so getColumnIndex, getColumnStatistics and
		// pinColumnIndexes reject new work.
		isShutdown = true;
		clearCache();

		RepositoryManager rm = RepositoryManager.Provider.getInstance();
		rm.getRepository().unregisterChangeListener(changeListener);
	}

	/**
	 *	Deletes the indexes of a table when the repository reports its removal.
	 */
	private class IndexChangeListener implements RepositoryChangeListener {

		public void changeEvent(short[] changeTypes, int[] modifiedIds,
				RepositoryConnection oldConn, RepositoryConnection newConn,
				AttributeList attrs) {
			for (int i = 0; i < changeTypes.length; i++) {
				// changeTypes and modifiedIds are parallel arrays; only entries of type 4 are
				// handled.
				if (changeTypes[i] == 4) {
					int entityId = modifiedIds[i];

					// close all there are indexes open; the parts of the indexes that
					// may be memory-mapped will not actually be deleted until the garbage
					// collector closes the files corresponding to the memory-mapped buffers.
					deleteIndexesForTable(entityId);
				}
			}
		}
	}

	/**
	 * Delete all temp files generated during relationship scan by delete
	 * all files in the directory indexDirectory\scanId 
	 * @param scanId the id of the scan.
	 */
	public void deleteTempFilesUsedInMultiColumnScan(int scanId) {
		// delete the disk files
		File tableDirectory = new File(getIndexDirectory(), "scan" + scanId);

		// list() returns null when the directory does not exist, so a scan without temp files
		// skips the loop.
		String[] children = tableDirectory.list();
		if (children != null) {
			for (String child : children) {
				File childFile = new File(tableDirectory, child);
				if (childFile.exists() && !childFile.delete()) {
					// this call can fail, under some circumstances (see Javadoc for java.io.File.delete())
					deleteEventually(childFile);
				}
			}
		}

		if (tableDirectory.exists() && !tableDirectory.delete()) {
			//this call can fail, under some circumstances (see Javadoc for java.io.File.delete()) 
			deleteEventually(tableDirectory);
		}

	}

	public void deleteIndexesForTable(int tableId) {

		// delete the disk files
		File tableDirectory = new File(getIndexDirectory(), Integer.toString(tableId));
		String[] children = tableDirectory.list();
		if (children != null) {
			for (String child : children) {
				// close any index that currently contains an open reference to one of the files
				int columnId = getColumnIdFromFileName(child);
				if (columnId != -1) {
					ColumnSet columnSet = new ColumnSet(null, tableId, null, new int[] { columnId });
					ColumnIndex index = indexCache.remove(columnSet);
					if (index != null) {
						try {
							// The cached index is removed and closed before its file is deleted
							// below; a failed close is only logged.
							index.closeForWriting();
						} catch (IOException ex) {
							logger.log(ex);
						}
					}
				}

				File childFile = new File(tableDirectory, child);
				if (childFile.exists() && !childFile.delete()) {
					// this call can fail, under some circumstances (see Javadoc for java.io.File.delete())
					deleteEventually(childFile);
				}
			}
		}
		// Deferred child files keep the directory non-empty, so its deletion is usually deferred
		// too and retried after them.
		if (tableDirectory.exists() && !tableDirectory.delete()) {
			//this call can fail, under some circumstances (see Javadoc for java.io.File.delete()) 
			deleteEventually(tableDirectory);
		}

	}

	public synchronized void addInMultiColumnRelationshipScanningPoolForScanId(int scanId,
			ColumnSet[][] multiColumnIndexingPool) {
		multiColumnIndexingPoolForScanId.put(scanId, multiColumnIndexingPool);
	}

	public synchronized ColumnSet[][] getMultiColumnRelationshipScanningPoolForScanId(int scanId) {
		return multiColumnIndexingPoolForScanId.get(scanId);
	}

	public synchronized void removeMultiColumnRelationshipScanningPoolForScanId(int scanId) {
		if (multiColumnIndexingPoolForScanId.containsKey(scanId))
			multiColumnIndexingPoolForScanId.remove(Integer.valueOf(scanId));
	}

	public synchronized void putTotalCardinalityForScanId(int scanId, long totalCardinality) {
		totalCardinalityCache.put(scanId, totalCardinality);
	}

	public synchronized long getTotalCardinalityForScanId(int scanId) {
		Long totalCardinality = totalCardinalityCache.get(scanId);
		// Returns zero when no cardinality was stored for the scan.
		if (null == totalCardinality)
			return 0;
		else
			return totalCardinality;
	}

	/**
	 * This parses the leading digits of a file name. "12.index" gives 12 and "12_15.index" gives
	 * 12. A name with no leading digit, or with too many digits for an int, gives -1.
	 */
	private static int getColumnIdFromFileName(String name) {
		int idIndex = -1;
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (!Character.isDigit(ch)) {
				idIndex = i;
				break;
			}
		}
		String columnIdString;
		if (idIndex == -1) {
			columnIdString = name;
		} else {
			columnIdString = name.substring(0, idIndex);
		}
		int id = -1;

		if (columnIdString.length() != 0) {
			try {
				id = Integer.parseInt(columnIdString);
			} catch (NumberFormatException ex) {
				//ignore
			}
		}

		return id;
	}

	public void deleteEventually(File file) {
		// The thread field is read, set and cleared only under this lock. A file added while the
		// thread is exiting is either picked up by it or starts a new thread.
		synchronized (fileDeletionList) {
			fileDeletionList.add(file);
			if (fileDeletionThread == null) {
				fileDeletionThread = new Thread("Discovery index file deletion thread") {
					@Override
					public void run() {
						LinkedList<File> toDelete = new LinkedList<File>();
						while (true) {
							synchronized (fileDeletionList) {
								// The thread exits only when nothing is queued and nothing is left
								// over from failed attempts.
								if (fileDeletionList.size() == 0 && toDelete.size() == 0) {
									fileDeletionThread = null;
									break;
								}
								try {
									//wait for a FILE_DELETION_POLL_INTERVAL
									fileDeletionList.wait(FILE_DELETION_POLL_INTERVAL);
								} catch (InterruptedException ex) {
									//ignore
								}
								toDelete.addAll(fileDeletionList);
								fileDeletionList.clear();
							}
							// Files that still fail stay in toDelete and are retried each round in
							// queue order, so a file queued before its directory is tried first.
							Iterator<File> iter = toDelete.listIterator(0);
							System.gc(); //for sun JVM the first call will likely nudge the JVM to enqueue any objects that are
							//weakly reachable.
							while (iter.hasNext()) {
								File file = iter.next();
								if (!file.exists() || file.delete()) {
									iter.remove();
								}
							}
						}
					}
				};
				// As a daemon, the thread never keeps the JVM alive for pending deletions.
				fileDeletionThread.setDaemon(true);
				fileDeletionThread.start();
			}
			fileDeletionList.notify();
		}
	}

	private void printMemoryUsage(String msg) {

		long memoryUsed = 0;
		long pinnedMemoryUsed = 0;
		long unpinnedMemoryUsed = 0;
		long suspendedMemory = 0;

		for (ColumnIndex index : indexCache.values()) {
			long memSize = index.memorySize();
			memoryUsed += memSize;
			if (index.isPinned())
				pinnedMemoryUsed += memSize;
			else
				unpinnedMemoryUsed += memSize;
		}

		for (ColumnIndexGroup group : blockedGroups) {
			suspendedMemory += group.memorySize();
		}

		if (memoryUsed != 0 || pinnedMemoryUsed != 0 || unpinnedMemoryUsed != 0
				|| suspendedMemory != 0 || failedMemory != 0) {
			DiscoveryManager dm = DiscoveryManager.Provider
					.getInstance();
			logger.info(msg + "\n  memoryManager memoryUsed = "
					+ dm.getMemoryResourceInfo().getUsedMemory()
					+ "\n  memoryManager memoryAvailable = "
					+ dm.getMemoryResourceInfo().getAvailableMemory()
					+ "\n  cacheMemoryUsed = " + memoryUsed
					+ "\n  unpinnedMemoryUsed = " + unpinnedMemoryUsed
					+ "\n  pinnedMemoryUsed = " + pinnedMemoryUsed
					+ "\n  suspendedMemory = " + suspendedMemory
					+ "\n  failedMemory = " + failedMemory);
		}
	}

	public File getIndexDirectory() {
		long curTime = System.currentTimeMillis();

		// The configured path is reread at most every 10 seconds. The unlocked check skips the
		// lock between reloads, and the locked check stops two threads reloading in the same
		// interval.
		if (indexDirectory == null
				|| (curTime - indexDirectoryLastUpdate) > INDEX_DIRECTORY_UPDATE_INTERVAL) {
			indexDirectoryLock.lock();
			try {
				if (indexDirectory == null
						|| (curTime - indexDirectoryLastUpdate) > 10000) {
					indexDirectoryLastUpdate = curTime;
					String newPath = NewConfig
							.getString("/discovery/index/indexDirectory");
					// The File is rebuilt only when the path changed. A path that fails the checks
					// is not stored and indexDirectory becomes null, so the next call checks it
					// again without waiting for the interval.
					if (!newPath.equals(indexDirectoryPath)) {
						File dir = new File(newPath);
						if (!dir.exists() && !dir.mkdirs()) {
							indexDirectory = null;
							throw new DiscoveryRuntimeException(5900010,
									newPath);
						}
						if (!dir.canRead() || !dir.canWrite()
								|| !dir.canExecute()) {
							indexDirectory = null;
							throw new DiscoveryRuntimeException(5900011,
									newPath);
						}
						indexDirectory = dir;
						indexDirectoryPath = newPath;
					}
				}
			} finally {
				indexDirectoryLock.unlock();
			}
		}
		return indexDirectory;
	}

	public ColumnStatistics getColumnStatistics(ColumnSet oneColumnSetOnlyOneCol) {
		if (isShutdown) {
			throw new IllegalStateException("Server is shutting down");
		}

		ColumnIndex index = indexCache.get(oneColumnSetOnlyOneCol);
		if (index == null) {
			File tableDirectory = new File(getIndexDirectory(), Integer.toString(oneColumnSetOnlyOneCol.tableId));
			// Only the first column id names the file. Statistics read from disk are not cached,
			// and null means no index file exists.
			File indexFile = new File(tableDirectory, oneColumnSetOnlyOneCol.columnIds[0] + ".index");
			if (indexFile.exists()) {
				try {
					return new ColumnStatistics(indexFile);
				} catch (IOException ex) {
					throw new DiscoveryRuntimeException(ex);
				}
			} else {
				return null;
			}
		} else if (index == nullIndex) {
			return null;
		} else {
			return new ColumnStatistics(index);
		}

	}

	/**
	 * get column index for columnSet, has no set method because it will be
	 * automatically added
	 * when get operation is called.
	 * Caller is responsible for later returning the returned index to the cache.
	 * Not synchronized because ConcurrentHashMap.putIfAbsent() does the synchronization.
	 * 
	 * @param oneColumnSetInATable columns in the set belong to the same table.
	 */
	public ColumnIndex getColumnIndex(ColumnSet oneColumnSetInATable) {
		if (isShutdown) {
			throw new IllegalStateException("Server is shutting down");
		}

		ColumnIndex index = indexCache.get(oneColumnSetInATable);
		if (index == null) {
			//index not found in cache, so check the file system to see if an index file
			//exists
			File tableDirectory = new File(getIndexDirectory(), Integer.toString(oneColumnSetInATable.tableId));
			File indexFile;
			// Multi-column file names join the ids with underscores in set order, e.g. ids 12 and
			// 15 give "12_15.index".
			if (oneColumnSetInATable.columnIds.length == 1) {
				indexFile = new File(tableDirectory, oneColumnSetInATable.columnIds[0] + ".index");
			} else {
				StringBuilder filename = new StringBuilder("");
				String prefix = "";
				for (int columnId : oneColumnSetInATable.columnIds) {
					filename = filename.append(prefix);
					filename = filename.append(columnId);
					prefix = "_";
				}
				indexFile = new File(tableDirectory, filename.toString() + ".index");
			}

			if (indexFile.exists()) {
				index = new ColumnIndex(oneColumnSetInATable);
			} else {
				// The map cannot hold null, so nullIndex is cached as a marker for "no index
				// file". Later calls return null without touching the disk until the marker is
				// evicted or pinning replaces it.
				index = nullIndex;
			}
			// putIfAbsent lets only one thread's object win. A thread that loses drops its own
			// ColumnIndex and uses the winner's, so every caller for the same key shares one
			// instance.
			ColumnIndex existing = indexCache.putIfAbsent(oneColumnSetInATable, index);
			if (existing != null) {
				//the key has been inserted in the meantime by another thread
				//return the existing object
				index = existing;
			}

		}

		//at this point index cannot be null because the index is either already in the cache
		//or it now exists in the cache as an empty value object
		if (index == nullIndex) {
			return null;
		}

		index.updateLastUsed();
		MemoryToken token = new MemoryToken();
		// open() is retried after each reclaim. The token records used memory across attempts, so
		// a reclaim that leaves used memory where the previous one did ends the loop with a fatal
		// out-of-memory error instead of spinning.
		while (true) {
			try {
				index.open();
				return index;
			} catch (DiscoveryOutOfMemoryException ex) {
				if (indexCache.size() == 0) {
					//the indexCache is already empty, i.e. there are no cached indexes left that we can close in
					//order to free up memory
					throw new DiscoveryFatalOutOfMemoryException();
				} else {
					reclaimUnpinnedMemory(ex.getBytesNeeded(), token);
				}
			} catch (IOException ex) {
				if (ex instanceof EOFException) {
					//index file of zero length.
					//It can still be valid because somebody can create an empty table and then insert records later.
					logger.debug(ex);

					//at this point the indexCache should contain the newly created index
					indexCache.put(oneColumnSetInATable, nullIndex);
					return null;
				} else {
					logger.log(ex);
					throw new DiscoveryRuntimeException(ex);
				}
			}
		}

	}

	/**
	 * Update the ColumnIndex with the table and column for its index name
	 */
	public ColumnIndex[] pinColumnIndexes(long taskId, Table table, Column... columns) {

		// convert the columns to ColumnSet(s)
		ColumnSet[] columnSets = new ColumnSet[columns.length];
		// One single-column set is built per column, and the returned array follows the order of
		// columns.
		for (int i = 0; i < columns.length; i++) {
			columnSets[i] = new ColumnSet(table.getName(),
					table.getId(),
					new String[] { columns[i].getName() },
					new int[] { columns[i].getId() });
		}

		// pin the columns by ColumnSet
		ColumnIndex[] indexes = pinColumnIndexes(taskId, columnSets);

		// update / ensure the index information of the given columns
		for (int i = 0; i < columns.length; i++)
			indexes[i].updateIndexInfo(table, columns[i]);

		return indexes;
	}

	public ColumnIndex[] pinColumnIndexes(long taskId, ColumnSet... columns) {
		if (isShutdown) {
			throw new IllegalStateException("Server is shutting down");
		}

		ColumnIndex[] indexes;
		synchronized (this) {
			indexes = new ColumnIndex[columns.length];
			for (int i = 0; i < indexes.length; i++) {
				indexes[i] = indexCache.get(columns[i]);
				// Pinning always needs a real index, so a cached nullIndex marker is replaced even
				// if no file exists yet.
				if (indexes[i] == null || indexes[i] == nullIndex) {
					indexes[i] = new ColumnIndex(columns[i]);
					indexCache.put(columns[i], indexes[i]);
				}

				indexes[i].updateLastUsed();
			}
			ColumnIndexGroup group = new ColumnIndexGroup(indexes, taskId);
			int indexOf = blockedGroups.indexOf(group);
			if (indexOf != -1) {
				// A group found again by equality, whether blocked or pinned, is being pinned
				// again. Its indexes must already carry the pinned flag, and only the stored
				// group's refcount grows.
				enforcePinned(indexes, true);
				group = blockedGroups.get(indexOf);
			} else {
				indexOf = pinnedGroups.indexOf(group);
				if (indexOf != -1) {
					group = pinnedGroups.get(indexOf);
					enforcePinned(indexes, true);
				} else {
					//the group is unknown, so add it to the list but enforce taht none of the indexes
					//in the group are already present and marked as pinned
					pinnedGroups.add(group);
					enforcePinned(indexes, false);
				}
			}

			group.pinnedRefCount++;
		}

		boolean[] gotIOException = new boolean[indexes.length];

		MemoryToken token = new MemoryToken();
		// i advances only after a successful open. An out-of-memory error retries the same index
		// after reclaiming. An IOException resets the index and retries once, and a second
		// IOException on the same index throws.
		for (int i = 0; i < indexes.length;) {
			try {
				indexes[i].open();
				i++;
			} catch (DiscoveryOutOfMemoryException ex) {
				// Unlike getColumnIndex, this may also suspend or fail pinned groups. The shared
				// token turns a reclaim that makes no progress into a fatal error.
				reclaimMemory(ex.getBytesNeeded(), token);
			} catch (IOException ex) {

				//an IOException can occur if the file does not exist or if it can't be read for some reason
				//if the index file doesn't exist, then the same exception will occur again
				if (gotIOException[i]) {
					throw new DiscoveryRuntimeException(ex);
				} else {
					gotIOException[i] = true;
				}

				if (ex instanceof EOFException) {
					//index file of zero length.
					//It can still be valid because somebody can create an empty table and then insert records later.
					logger.debug(ex);
				} else {
					logger.log(ex);
				}

				indexes[i].reset();
				//don't increment "i"; attempt to open the current index again
			}
		}

		return indexes;
	}

	private void enforcePinned(ColumnIndex[] indexes, boolean expectedState) {
		// All flags are checked before any is set, so a mismatch throws with no index's state
		// changed.
		for (ColumnIndex index : indexes) {
			if (index.isPinned() != expectedState) {
				String msg;
				if (expectedState) {
					msg = "Column " + index.getColumnSet() + " is expected to be pinned but is unpinned";
				} else {
					msg = "Column " + index.getColumnSet() + " is expected to be unpinned but is pinned";
				}
				throw new IllegalStateException(msg);
			}
		}

		// Only a new group sets the flag; groups found again already hold it.
		if (expectedState == false) {
			for (ColumnIndex index : indexes) {
				index.setPinned(true);
			}
		}
	}

	public synchronized void unpinColumnIndexes(long taskId, ColumnIndex[] indexes) {
		ColumnIndexGroup group = new ColumnIndexGroup(indexes, taskId);

		// The group is looked up by equality with one built from the same indexes and taskId,
		// first among blocked groups and then among pinned ones.
		int indexOf = blockedGroups.indexOf(group);
		if (indexOf != -1) {
			group = blockedGroups.get(indexOf);

			// Indexes are resumed and released only when the last pin for this group is returned.
			group.pinnedRefCount--;
			if (group.pinnedRefCount == 0) {
				ColumnIndexGroup removedGroup = blockedGroups.remove(indexOf);
				// isBlocked stops reporting this task from here on.
				blockedTasks.remove(removedGroup.taskId);

				for (ColumnIndex index : group.indexes) {
					index.resume();
					index.setPinned(false);
					index.updateLastUsed();
				}
			}
		} else {
			indexOf = pinnedGroups.indexOf(group);
			if (indexOf != -1) {
				group = pinnedGroups.get(indexOf);
				group.pinnedRefCount--;
				if (group.pinnedRefCount == 0) {
					pinnedGroups.remove(indexOf);
					for (ColumnIndex index : group.indexes) {
						index.setPinned(false);
						index.updateLastUsed();
					}

					//at this point the total memory usage may have dropped enough that some of the indexes in
					//the blocked groups will fit in memory
					restartBlockedTasks();
				}
			}
		}
	}

	/**
	 * Free unpinned index data actively, to free up memory before the garbage collector does it.
	 */
	public synchronized void reclaimUnpinnedMemoryActively(int numTrials) {
		DiscoveryManager dm = DiscoveryManager.Provider.getInstance();
		long usedMemory = dm.getMemoryResourceInfo().getUsedMemory();
		//don't bother until 16MB of memory are actually used.
		if (usedMemory < 16 * 1024 * 1024) {
			return;
		}
		// This asks for 80% of current usage, e.g. 50 MB used gives 40 MB.
		long memoryToBeReclaimed = 8 * usedMemory / 10;

		try {
			reclaimUnpinnedMemory(memoryToBeReclaimed, new MemoryToken());
		} catch (DiscoveryOutOfMemoryException ex) {
			// Each failure retries with numTrials one lower. Starting at n gives up to n + 2
			// attempts before the error is rethrown wrapped.
			if (numTrials < 0) {
				throw new DiscoveryRuntimeException(ex);
			} else {
				//TODO: is used memory going to be larger then memoryToBeFreed?
				reclaimUnpinnedMemoryActively(numTrials - 1);
			}
		}
	}

	/**
	 * Reclaims unpinned memory and, if that is not enough, pinned memory.
	 * @param bytesNeeded
	 * @param token 
	 * @throws DiscoveryFatalOutOfMemoryException if the used memory has not changed since the previous attempt with the same token
	 */
	public synchronized void reclaimMemory(long bytesNeeded, MemoryToken token) {

		if (bytesNeeded > 0) {
			// reclaim from the unpinned memory first
			bytesNeeded = reclaimUnpinnedMemory(bytesNeeded, null);

			if (bytesNeeded > 0) {
				// unpinned memory alone was not enough so we'll
				// have to reclaim the pinned memory also
				reclaimPinnedMemory(bytesNeeded);
			}

		}

		// bytesNeeded still holds what unpinned reclaim could not cover, since reclaimPinnedMemory
		// reports nothing back. The no-progress check therefore runs whenever pinned memory had to
		// be touched.
		if (token != null && bytesNeeded > 0) {
			DiscoveryManager dm = DiscoveryManager.Provider.getInstance();
			long usedMemory = dm.getMemoryResourceInfo().getUsedMemory();
			if (usedMemory == token.usedMemory) {
				//we have unsucessfully reclaimed some memory from a previous attempt and we ended up
				//reclaiming the same amount again.
				throw new DiscoveryFatalOutOfMemoryException();
			} else {
				token.usedMemory = usedMemory;
			}
		}
	}

	/**
	 * Just reclaims the unpinned memory. BE CAREFUL: using this method directly,
	 * the returned result may be bigger than expected because ColumnIndex may
	 * expand when used. Suggest using reclaimMemory(long bytesNeeded, MemoryToken token) method instead.
	 * 
	 * @param bytesNeeded
	 * @param token 
	 * @return the remaining amount of memory that still needs to be reclaimed. 
	 * Zero or less if successful, positive if the reclaim has failed
	 */
	public synchronized long reclaimUnpinnedMemory(long bytesNeeded, MemoryToken token) {

		DiscoveryManager dm = DiscoveryManager.Provider.getInstance();
		if (indexCache.size() > 0) {
			ArrayList<Map.Entry<ColumnSet, ColumnIndex>> entryList = new ArrayList<Map.Entry<ColumnSet, ColumnIndex>>();
			for (Map.Entry<ColumnSet, ColumnIndex> entry : indexCache.entrySet()) {
				if (!entry.getValue().isPinned())
					entryList.add(entry);
			}
			// Least recently used comes first. fitToInt clamps the long difference, because a
			// plain cast of a gap such as 3,000,000,000 would wrap to a negative int and invert
			// the order.
			Collections.sort(entryList, new Comparator<Map.Entry<ColumnSet, ColumnIndex>>() {
				public int compare(Map.Entry<ColumnSet, ColumnIndex> entry1,
						Map.Entry<ColumnSet, ColumnIndex> entry2) {
					return fitToInt(entry1.getValue().lastUsed() - entry2.getValue().lastUsed());
				}
			});
			//at this point the entryList contains all the entries that are not pinned, and
			//sorted by ascending order of last used time (i.e. 1st element in the list is the one that hasn't been used for the longest time)
			//e.g. 0th       1st          2nd      ....     (n-1)th
			//     oldest    older        old               newest

			//TODO: should it be memoryBeingUsed in preference to bytesNeeded?
			long usedMemory = DiscoveryManager.Provider.getInstance().
					getMemoryResourceInfo().getUsedMemory();
			long usedMemoryLimit = usedMemory * 2 / 3; //TODO compute this value dynamically

			int i = 0;
			// Eviction goes on while bytes are still owed or used memory is above two thirds of
			// its value at entry, so a call with bytesNeeded of 0 still evicts. For example, 90 MB
			// used gives a 60 MB limit, and entries are closed until usage reaches 60 MB or the
			// list runs out.
			while (i < entryList.size() && (bytesNeeded > 0 || usedMemory > usedMemoryLimit)) {
				Map.Entry<ColumnSet, ColumnIndex> entry = entryList.get(i);
				// nullIndex owns no memory, so it is dropped without reducing bytesNeeded.
				if (entry.getValue() == nullIndex) {
					//index doesn't exist, just remove it from the cache
					indexCache.remove(entry.getKey());
				} else {
					bytesNeeded -= entry.getValue().memorySize();
					// The entry leaves the cache before closing, so it stays out even if
					// closeForWriting throws.
					indexCache.remove(entry.getKey());
					try {
						entry.getValue().closeForWriting();
					} catch (IOException ex) {
						throw new DiscoveryRuntimeException(ex);
					}
				}
				usedMemory = dm.getMemoryResourceInfo().getUsedMemory();
				i++;
			}
		}

		if (token != null && bytesNeeded > 0) {
			long usedMemory = dm.getMemoryResourceInfo().getUsedMemory();
			if (usedMemory == token.usedMemory) {
				//we have unsucessfully reclaimed some memory from a previous attempt and we ended up
				//reclaiming the same amount again.
				throw new DiscoveryFatalOutOfMemoryException();
			} else {
				token.usedMemory = usedMemory;
			}
		}

		// Zero or negative means enough was reclaimed. A positive remainder is what reclaimMemory
		// passes on to reclaimPinnedMemory.
		return bytesNeeded;
	}

	/**
	 * @param bytesNeeded
	 * @throws DiscoveryRuntimeException if releasing the indexes of a group fails
	 */
	private synchronized void reclaimPinnedMemory(long bytesNeeded) {

		if (pinnedGroups.size() == 0) {
			return;
		} else if (pinnedGroups.size() == 1) {
			// The lone group is never suspended. On a 64-bit build its indexes are first moved to
			// memory-mapped form, and each size drop counts against bytesNeeded. The outer loop
			// runs at most once because there is one group.
			if (TermSet.ARCHBITS == 64) {
				//on a 64-bit machine try converting all the ColuImnIndexers to memory-mapped format
				for (int i = 0; i < pinnedGroups.size() && bytesNeeded > 0; i++) {
					ColumnIndexGroup group = pinnedGroups.get(i);
					for (ColumnIndex index : group.indexes) {
						if (!index.isMemoryMapped()) {
							long before = index.memorySize();
							try {
								index.convertToMemoryMapped();
							} catch (IOException ex) {
								throw new DiscoveryRuntimeException(ex);
							}
							long after = index.memorySize();
							bytesNeeded -= (before - after);
						}
					}
				}
			}

			//there is only one task in the pinnedGroups but it wasn't possible to free up enough memory so just fail this task
			if (bytesNeeded > 0) {
				// Still short, so the only pinned task is failed outright. Its indexes leave the
				// cache, their size is added to failedMemory, and the group is dropped with a zero
				// refcount, so a later unpin finds no group to release.
				ColumnIndexGroup lastGroup = pinnedGroups.remove(0);
				lastGroup.pinnedRefCount = 0;
				for (ColumnIndex index : lastGroup.indexes) {
					failedMemory += index.memorySize();
					try {
						index.outOfMemory();
					} catch (IOException ex) {
						logger.log(ex);
					}
					indexCache.remove(index.getColumnSet());
				}

				//after the task has failed and the indexes have been freed, it may be possible to run
				//other previously blocked tasks so call restartBlockedTasks()
				restartBlockedTasks();
			}
		} else {
			//there is more than one task in the list so sort it in ascending order of memory size
			Collections.sort(pinnedGroups, new Comparator<ColumnIndexGroup>() {
				public int compare(ColumnIndexGroup groupA, ColumnIndexGroup groupB) {
					return fitToInt(groupA.memorySize() - groupB.memorySize());
				}
			});

			IOException notGood = null;

			//suspend the tasks starting from the end (the greatest memory use)
			//until enough memory has been reclaimed
			while (pinnedGroups.size() > 1 && bytesNeeded > 0) {
				ColumnIndexGroup group = pinnedGroups.get(pinnedGroups.size() - 1); //get the last element
				// A failed suspend is logged and the loop goes on, so every chosen group is moved
				// before the last such exception is thrown.
				for (ColumnIndex index : group.indexes) {
					bytesNeeded -= index.memorySize();
					try {
						index.suspend();
					} catch (IOException ex) {
						logger.log(ex);
						notGood = ex;
					}
				}
				pinnedGroups.remove(pinnedGroups.size() - 1); //remove the last element
				blockedGroups.add(group);
				blockedTasks.add(group.taskId);
			}

			if (notGood != null) {
				//abort just this task since releasing the indexes that it was using failed
				throw new DiscoveryRuntimeException(notGood);
			}
		}
	}

	private synchronized void restartBlockedTasks() {
		if (blockedGroups.size() == 0) {
			return;
		}

		//sort the blockedGroups in descending order of memory size
		//so that the largest memory requirement is at the end of the list
		Collections.sort(blockedGroups, new Comparator<ColumnIndexGroup>() {
			public int compare(ColumnIndexGroup groupA, ColumnIndexGroup groupB) {
				return fitToInt(groupB.memorySize() - groupA.memorySize());
			}
		});

		MemoryResourceInfo mri = DiscoveryManager.Provider.getInstance().getMemoryResourceInfo();
		// This can be negative; the first group still resumes.
		long freeMemory = mri.getAvailableMemory() - mri.getUsedMemory();
		boolean isFirst = true;

		//go through the blocked tasks starting from the smallest (they're in descending order, so the smallest is at the end)
		//and, here is the key assumption, always allow one memory-blocked task to resume; the logic is, no other task
		//is running at the time of an OOM, so since we already know that each task must be able to run alone in server memory,
		//then it must be able to run in isolation at this point as well.
		while (blockedGroups.size() > 0) {
			ColumnIndexGroup group = blockedGroups.get(blockedGroups.size() - 1); //get the last element
			long memSize = group.memorySize();

			//if this is not the first pass through the list, and if not enough free memory
			//is available then no more blocked tasks can be restarted
			if (!isFirst && memSize > freeMemory) {
				break;
			}
			isFirst = false;

			for (ColumnIndex index : group.indexes) {
				index.resume();
			}
			pinnedGroups.add(group);
			blockedGroups.remove(blockedGroups.size() - 1); //remove the last element
			blockedTasks.remove(group.taskId);

			freeMemory -= memSize;
			// A negative balance means a resume overshot, so nothing more is resumed.
			if (freeMemory < 0)
				break;
		}
	}

	public synchronized void clearCache() {
		Iterator<ColumnIndex> iter = indexCache.values().iterator();
		// The first pass drops nullIndex markers and closes unpinned indexes; whatever remains is
		// pinned.
		while (iter.hasNext()) {
			ColumnIndex index = iter.next();
			if (index == nullIndex) {
				iter.remove();
			} else if (!index.isPinned()) {
				try {
					index.closeForWriting();
				} catch (IOException ex) {
					logger.log(ex);
				}
				iter.remove();
			}
		}

		if (indexCache.size() > 0 && logger.isDebug()) {
			logger.info("IndexManager.clearCache -- numPinnedIndexes = " + indexCache.size());
		}

		// Pinned indexes are closed and dropped as well. Group bookkeeping is cleared below
		// without unpinning.
		for (ColumnIndex index : indexCache.values()) {
			try {
				index.closeForWriting();
			} catch (IOException ex) {
				logger.log(ex);
			}
		}
		indexCache.clear();

		if (pinnedGroups.size() > 0 && logger.isDebug()) {
			logger.info("IndexManager.clearCache -- numPinnedGroups = " + pinnedGroups.size());
		}

		for (ColumnIndexGroup group : pinnedGroups) {
			for (ColumnIndex index : group.indexes) {
				try {
					index.closeForWriting();
				} catch (IOException ex) {
					logger.log(ex);
				}
			}
		}
		pinnedGroups.clear();

		if (blockedGroups.size() > 0 && logger.isDebug()) {
			logger.info("IndexManager.clearCache -- numBlockedGroups = " + blockedGroups.size());
		}

		for (ColumnIndexGroup group : blockedGroups) {
			for (ColumnIndex index : group.indexes) {
				try {
					index.closeForWriting();
				} catch (IOException ex) {
					logger.log(ex);
				}
			}
		}
		blockedGroups.clear();
		blockedTasks.clear();

		MemoryResourceInfo mri = DiscoveryManager.Provider.getInstance().getMemoryResourceInfo();
		if (mri.getUsedMemory() != 0) {
			//this condition represents a memory leak (or somebody malfunctioning and not collaborating with the MemoryResourceManager) and we should fix it
			//but it's not worth throwing an exception and hanging or crashing the server
			logger.info("Discovery scanner leaked " + mri.getUsedMemory() + " bytes of managed memory -- reclaimed");
			// This forces the managed-memory count back to zero once everything is closed.
			mri.releaseMemory(mri.getUsedMemory(), false);
		}
	}

	public void cancelScan(Relational dataSource) {
		TaskManager taskManager = TaskManager.getDiscoveryInstance();
		taskManager.cancelTasks(Indexer.class, Arrays.asList(dataSource.getId()));
	}

	public void cancelScan(Table table) {
		TaskManager taskManager = TaskManager.getDiscoveryInstance();
		taskManager.cancelTasks(Indexer.class, Arrays.asList(table.getId()));
	}

	/**
	 * Clamping to the int range keeps the sign of long differences used by the comparators.
	 */
	private static int fitToInt(long value) {
		if (value > Integer.MAX_VALUE)
			value = Integer.MAX_VALUE;
		else if (value < Integer.MIN_VALUE)
			value = Integer.MIN_VALUE;
		return (int) value;
	}

	public synchronized boolean isBlocked(int taskId) {
		// The id is widened to long because blockedTasks holds Long; a boxed Integer would never
		// be found.
		return blockedTasks.contains((long) taskId);
	}

	public static long parseNumRowsFromTaskName(String taskName) {
		//regular expression: numRows:[\d]+
		String regexpStr = "numRows:[\\d]+";
		return parseNumberFromTaskNameByRegularExpression(taskName, regexpStr);
	}

	public static int parseNumColumnsFromTaskName(String taskName) {
		//regular expression: numColumns:[\d]+
		String regexpStr = "numColumns:[\\d]+";
		return (int) parseNumberFromTaskNameByRegularExpression(taskName, regexpStr);
	}

	public static long parseTotalCardinalityFromTaskNameInChunkedTableIndexer(String taskName) {
		//regular expression: totalCardinality:[\d]+
		String regexpStr = "totalCardinality:[\\d]+";
		return parseNumberFromTaskNameByRegularExpression(taskName, regexpStr);
	}

	public static long parseNumberFromTaskNameByRegularExpression(String taskName, String regexpStr) {
		Pattern pattern = null;

		pattern = Pattern.compile(regexpStr);
		Matcher matcher = pattern.matcher(taskName);
		long number = 0;
		// The last match wins: "numRows:10 numRows:25" gives 25, and no match gives 0.
		// Long.parseLong throws on a digit run too long for a long.
		while (matcher.find()) {
			String localStr = matcher.group();
			String strNumRows = localStr.substring(localStr.indexOf(':') + 1);
			number = Long.parseLong(strNumRows);
		}
		return number;
	}
}
