/*
 * Runs one chunk of a relationship scan as a server task. It builds a column iterator positioned
 * at chunkNumber * chunkSize and creates one plugin per class in
 * RelationshipManager.PLUGIN_CLASSES. It then passes each from/to column-set pair to every
 * plugin's compareColumns until chunkSize pairs are done, the iterator runs dry, or a cancel is
 * seen. Progress feeds a per-task ScanRate and the shared global one, which timeRemainingMillis()
 * combines with each plugin's own estimate. cancel() and timeRemainingMillis() read plugins,
 * localScanRate and columnIterator through local copies and check them for null, because run()
 * clears these fields in its finally block.
 */
package com.lanlelix.discovery.relationship;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.task.TaskStatus;
import com.telrator.server.task.AbstractTask;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;
import com.lanlelix.discovery.logging.DiscoveryLogger;
import com.lanlelix.discovery.util.ScanRate;

import java.util.List;

/**
 * The default implementation of a relationship scanner. This scanner iterates
 * over the columns to scan between "from" tables and "to" tables and calls
 * {@link RelationshipScannerPlugin#compareColumns(ColumnSet,ColumnSet)} on each
 * {@link RelationshipScannerPlugin} object.
 */
public class ColumnScanner extends AbstractTask {
    private static DiscoveryLogger logger = DiscoveryLogger.getLogger(ColumnScanner.class);

    /**
     * Created fresh in each run() and set to null in its finally block; cancel() and
     * timeRemainingMillis() copy it to a local before looping because it can become null between
     * the check and the loop.
     */
    private RelationshipScannerPlugin[] plugins;

    private ScanRate localScanRate = new ScanRate();
    /**
     * Set by scanUpdate() and cleared by run() once it has recorded a rate sample, so mid-chunk
     * samples are taken only when requested.
     */
    private boolean needScanUpdate;
    private ColumnIterator columnIterator;

    /**
     * Count of pairs compared in this chunk, reported by rowsProcessed() and never allowed past
     * chunkSize by the loop condition.
     */
    private long currentIndex;

    /**
     * Set in run()'s finally; once true, fetchColumnIterator() will not rebuild an iterator and
     * timeRemainingMillis() returns 0.
     */
    private boolean isFinished;
    private volatile boolean isCancelled;
    protected ScanList scanList;

    public ColumnScanner(String name,
                         List<Integer> resourceIds,
                         List<Integer> fromResourceIds,
                         List<Integer> toResourceIds,
                         Object objUsedInTask,
                         int scanId,
                         int chunkNumber,
                         long chunkSize,
                         int flags) {
        super(name, resourceIds, fromResourceIds, toResourceIds, objUsedInTask, scanId, chunkNumber,
              chunkSize, flags);

        // The task object must be a ScanList; a null one fails construction at once, so run()
        // never starts without a list.
        this.scanList = (ScanList)objUsedInTask;
        if (this.scanList == null)
            throw new DiscoveryRuntimeException("Scan failed after server restart");
    }

    /**
     * Creates the iterator at most once, starting at chunkNumber * chunkSize; for example, chunk 3
     * with chunkSize 1000 starts at pair 3000. It is synchronized because both run() and
     * timeRemainingMillis() call it, and the isFinished test keeps an estimate request from
     * recreating an iterator that run() has already released.
     */
    private synchronized void fetchColumnIterator() {
        if (columnIterator == null && !isFinished)
            columnIterator = createColumnIterator(chunkNumber * chunkSize);
    }

    /**
     * Subclasses override this to choose how pairs are enumerated; a null result makes run() throw
     * IllegalStateException.
     */
    protected ColumnIterator createColumnIterator(long startIndex) {
        return new ColumnIteratorImpl(scanList, startIndex);
    }

    @Override
    public void run() {
        try {
            fetchColumnIterator();
            if (columnIterator == null)
                throw new IllegalStateException("Unable to locate scan list(s)");

            // init plugins
            plugins = new RelationshipScannerPlugin[RelationshipManager.PLUGIN_CLASSES.length];
            // Each plugin class is instantiated through its no-argument constructor; a failure is
            // wrapped and thrown before any startRelationshipScan call, and the finally block
            // still runs.
            for (int ii = 0; ii < RelationshipManager.PLUGIN_CLASSES.length; ii++) {
                try {
                    plugins[ii] = (RelationshipScannerPlugin)RelationshipManager.PLUGIN_CLASSES[ii]
                        .newInstance();
                } catch (InstantiationException ex) {
                    throw new CompositeRuntimeException(ex);
                } catch (IllegalAccessException ex) {
                    throw new CompositeRuntimeException(ex);
                }
            }

            // The caught Throwable is held in failEx so plugins learn the outcome through
            // endRelationshipScan before it is rethrown.
            RelationshipScannerPlugin.State state = RelationshipScannerPlugin.State.SUCCESS;
            Throwable failEx = null;
            try {
                // notify plugins that scanning is about to begin
                for (RelationshipScannerPlugin plugin : plugins) {
                    plugin.startRelationshipScan(scanId);
                }

                // begin scanning
                if (logger.isDebug()) {
                    logger.debug(taskName);
                }
                long scanTime = System.currentTimeMillis();

                currentIndex = 0;
                long lastScanUpdateIndex = 0;
                needScanUpdate = false;
                // Stops after chunkSize comparisons even when the iterator has more, since later
                // pairs belong to the next chunk.
                while (currentIndex < chunkSize && columnIterator.hasNext()) {
                    columnIterator.next();
                    for (RelationshipScannerPlugin plugin : plugins) {
                        plugin.compareColumns(columnIterator.from(), columnIterator.to());
                    }

                    // Cancellation is checked after every plugin has seen the current pair; the
                    // break skips the increment, so that pair is not counted in currentIndex.
                    if (isCancelled) {
                        state = RelationshipScannerPlugin.State.CANCELLED;
                        break;
                    }

                    currentIndex++;
                    // On request, the time since the last sample and the pairs done since then go
                    // to both rate trackers; for example, 500 pairs in 250 ms is added as (250,
                    // 500), and the baseline then moves to now.
                    if (needScanUpdate && currentIndex > lastScanUpdateIndex) {
                        long curTime = System.currentTimeMillis();
                        long sample = curTime - scanTime;
                        long deltaIndex = currentIndex - lastScanUpdateIndex;
                        localScanRate.addScanSample(sample, deltaIndex);
                        RelationshipScanner.globalScanRate.addScanSample(sample, deltaIndex);
                        lastScanUpdateIndex = currentIndex;
                        scanTime = curTime;
                        needScanUpdate = false;
                    }
                }
                // Records what was compared since the last sample; the local rate always takes it,
                // but the global rate only does if at least 100 ms passed.
                if (currentIndex > lastScanUpdateIndex) {
                    long curTime = System.currentTimeMillis();
                    long sample = curTime - scanTime;
                    long deltaIndex = currentIndex - lastScanUpdateIndex;
                    localScanRate.addScanSample(sample, deltaIndex);

                    // don't count samples that are too small
                    if (sample >= 100) {
                        RelationshipScanner.globalScanRate.addScanSample(sample, deltaIndex);
                    }
                }
            } catch (Throwable t) {
                state = RelationshipScannerPlugin.State.FAILED;
                failEx = t;
            }

            // notify plugins that the scanning has ended
            for (RelationshipScannerPlugin plugin : plugins) {
                plugin.endRelationshipScan(state, currentIndex);
            }

            // print debugging information
            if (logger.isDebug()) {
                if (state == RelationshipScannerPlugin.State.SUCCESS) {
                    logger.debug("Finished " + currentIndex + " column comparisons on " + taskName);
                } else if (state == RelationshipScannerPlugin.State.FAILED) {
                    logger.debug("Failed after " + currentIndex + " column comparisons on " + taskName);
                } else if (state == RelationshipScannerPlugin.State.CANCELLED) {
                    logger.debug("Cancelled after " + currentIndex + " column comparisons on "
                                 + taskName);
                }
            }

            if (failEx != null)
                DiscoveryRuntimeException.rethrow(failEx);
        } finally {
            // Cleared so the finished task holds no plugins, rate data or iterator; readers on
            // other threads must therefore expect null.
            isFinished = true;
            plugins = null;
            localScanRate = null;
            columnIterator = null;
        }
    }

    @Override
    public void cancel() {
        // The flag makes run() stop after its current pair; each plugin already created is also
        // told through its own cancel().
        isCancelled = true;
        RelationshipScannerPlugin[] tmpPlugins = plugins;
        if (tmpPlugins != null) {
            for (RelationshipScannerPlugin plugin : tmpPlugins) {
                if (plugin != null)
                    plugin.cancel();
            }
        }
    }

    @Override
    public void complete(TaskStatus status) {
        // nothing to do
    }

    @Override
    public void scanUpdate() {
        // Only marks the request; run() takes the sample after its next comparison.
        needScanUpdate = true;
    }

    @Override
    public long rowsProcessed() {
        return currentIndex;
    }

    /**
     * Remaining pairs are the smaller of what the iterator has left and what the chunk still
     * allows; for example, 5000 left, chunkSize 1000 and currentIndex 200 give 800. Time comes
     * from local samples, else global ones, else four pairs per millisecond (800 gives 200 ms),
     * plus each plugin's estimate.
     */
    @Override
    public long timeRemainingMillis() {
        if (isFinished)
            return 0;

        long millis = 0;

        // the time remaining is based on the measured scan rate and the number of
        // column comparisons still left in this chunk
        fetchColumnIterator();
        ColumnIterator tmpColumnIterator = columnIterator;
        long remaining = 0;
        if (tmpColumnIterator != null) {
            remaining += Math.min(tmpColumnIterator.remaining(), chunkSize - currentIndex);
        }

        if (remaining > 0) {
            ScanRate tmpLocalScanRate = localScanRate;
            if (tmpLocalScanRate != null && tmpLocalScanRate.getSampleSize() > 0) {
                millis += tmpLocalScanRate.calcRemainingTime(0, remaining);
            } else if (RelationshipScanner.globalScanRate.getSampleSize() > 0) {
                // nothing processed yet, use the global scan speed. This won't give very accurate results.
                millis += RelationshipScanner.globalScanRate.calcRemainingTime(0, remaining);
            } else {
                // must be just starting, estimate four column comparisons a millisecond
                millis += remaining / 4;
            }
        }

        // add the time each plugin thinks it needs
        RelationshipScannerPlugin[] tmpPlugins = plugins;
        if (tmpPlugins != null) {
            for (RelationshipScannerPlugin plugin : tmpPlugins) {
                if (plugin != null) {
                    long commitMillis = plugin.timeRemainingMillis(remaining);
                    // A plugin returns -1 when it has no estimate, and that value is skipped
                    // rather than added.
                    if (commitMillis != -1) {
                        millis += commitMillis;
                    }
                }
            }
        }

        return millis;
    }
}
