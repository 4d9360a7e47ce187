/*
 * Tracks one introspection run of a data source: it holds planned totals, completed counts,
 * warning and error counts, and a record of per-resource change entries. initializeStatus works
 * out the planned add, remove and update totals from an IntrospectionPlan and opens two
 * gzip-compressed object streams. It then receives entries from the log* methods and from handler
 * messages, which are grouped per parent resource into currentEntry. logEntry writes each finished
 * entry to the streams, queues it for incremental fetches and updates the counts.
 * flushCurrentEntry must run last: it seals the streams into compressedChangedEntries, which
 * getChangeEntries later reads back.
 */
package com.telrator.cdms.datasource.introspect;

import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.ExceptionUtil;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.MessageSeverity;
import com.telrator.server.api.core.OperationStatus;
import com.telrator.server.api.core.ResourceAttributes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntrospectionStatus implements Serializable {

    private static Logger logger = Logger.getLogger(IntrospectionStatus.class);

    private static final long serialVersionUID = 1L;

    /**
     * Copy of the data source path taken by initializeStatus; only reported by the summary and
     * toString.
     */
    protected Path                              dsPath;
    /**
     * Starts as INCOMPLETE, which setRunningStatus also restores; introspectionCompleted sets the
     * final value.
     */
    protected OperationStatus                   status                      = OperationStatus.INCOMPLETE;
    protected Date                              startTime;
    protected Date                              endTime;

    /**
     * Completed counts, raised one per logged entry by updateCount according to the entry's
     * action.
     */
    protected int                               addedCount;
    protected int                               removedCount;
    protected int                               updatedCount;
    protected int                               skippedCount;

    /**
     * Planned totals fixed by initializeStatus; incrementTotalToBeAddedCount can still grow the
     * add total during the run.
     */
    protected int                               totalToBeAddedCount;
    protected int                               totalToBeRemovedCount;
    protected int                               totalToBeUpdatedCount;

    /**
     * Counted from the messages of logged entries; createCustomizedMessage also raises
     * warningCount directly for resource types.
     */
    protected int                               warningCount;
    protected int                               errorCount;

    /**
     * Off until set, in which case logHandlerMessage only accepts "Deleted" reports.
     */
    protected transient boolean                 listenToHandlerReport       = false;
    /**
     * Entry still being filled by handler messages for one parent resource; it is only logged when
     * a message for another resource arrives or flushCurrentEntry runs.
     */
    protected transient IntrospectionChangeEntry currentEntry;

    /**
     * Serialized queue that getChangeEntries turns into compressedChangedEntries on first read,
     * then clears.
     */
    protected LinkedBlockingQueue<IntrospectionChangeEntry> changeEntries;
    /**
     * Transient decoded cache of the change entries, rebuilt from compressedChangedEntries after
     * deserialization.
     */
    protected transient LinkedBlockingQueue<IntrospectionChangeEntry> changeEntries2;

    /**
     * Gzip-compressed Java serialization of change entries, ended by
     * IntrospectionChangeEntry.NULL_ENTRY; this is the serialized form of the report.
     */
    protected byte[]                            compressedChangedEntries;

    /**
     * Two parallel report streams: the full one gets whole entries and the filtered one gets
     * createFilteredEntry copies; the full pair is dropped once the report grows past the
     * threshold.
     */
    private transient ByteArrayOutputStream     fullChangeEntryByteStream;
    private transient ObjectOutputStream        fullChangeEntryStream;
    private transient ByteArrayOutputStream     filteredChangeEntryByteStream;
    private transient ObjectOutputStream        filteredChangeEntryStream;
    /**
     * Byte budget for the full report, read from configuration and multiplied by 1000.
     */
    private transient long                      introspectionFullReportThreshold;
    /**
     * Running sum of getMessagesSize over every logged entry, compared against the threshold.
     */
    private transient long                      introspectionFullReportSize;

    /**
     * Transient queue drained by fetchIncrementalUpdate; field initializers do not run on
     * deserialization, so a deserialized copy has no queue.
     */
    protected transient BlockingQueue<IntrospectionChangeEntry> changeEntryUpdates = new LinkedBlockingQueue<IntrospectionChangeEntry>();

    /**
     * Resources already known before this run; getOrCreateChangeEntry needs it set whenever it
     * meets an internal type or the type 3, subtype -303 case.
     */
    private transient SortedSet<PathType>      introspectedResourceIds;

    /**
     * Plain serialized value, only stored and returned.
     */
    private int introspectorVersion;

    /**
     * Must be called before any entry is logged, since it opens the report streams that logEntry
     * writes to. The add total counts list sizes, so a duplicate id counts twice there but is
     * reclassified only once.
     */
    public void initializeStatus(Path dsPath, Queue<PathType> introspectedResourceIds,
            IntrospectionPlan plan) {
        this.startTime = new Date();

        // Copied so later changes to the caller's Path do not alter this status.
        this.dsPath = new Path(dsPath);

        // Example: adds [A, B], recursive adds [C], already introspected {B}: the add total
        // becomes 3, then B moves it to 2 adds and 1 update.
        List<? extends PathTypeSubtype> toBeAdded = plan.getResourcesToBeAdded();
        Set<PathTypeSubtype> toBeAddedSet = new HashSet<PathTypeSubtype>();
        if (toBeAdded != null) {
            totalToBeAddedCount = toBeAdded.size();
            for (PathTypeSubtype linkableAddId : toBeAdded) {
                toBeAddedSet.add(linkableAddId);
            }
        }
        List<? extends PathTypeSubtype> toBeAddedRecursively = plan.getResourcesToBeAddedRecursively();
        if (toBeAddedRecursively != null) {
            totalToBeAddedCount += toBeAddedRecursively.size();
            for (PathTypeSubtype linkableAddId : toBeAddedRecursively) {
                toBeAddedSet.add(linkableAddId);
            }
        }
        // Only the count of removals is kept; the list is reused below to exclude removed ids from
        // the updates.
        List<PathTypeSubtype> toBeRemoved = plan.getResourcesToBeRemoved();
        if (toBeRemoved != null) {
            totalToBeRemovedCount = toBeRemoved.size();
        }

        Set<PathType> introspectedResourceIdSet = new HashSet<PathType>();
        if (introspectedResourceIds != null) {
            introspectedResourceIdSet.addAll(introspectedResourceIds);
        }
        // Some of the "add" resources might be update...so remove these from the totalToBeAdded count
        for (PathTypeSubtype add : toBeAddedSet) {
            // Matching is on path and type only; the subtype is dropped by building a PathType.
            if (introspectedResourceIdSet.contains(new PathType(add.getPath(), add.getType()))) {
                totalToBeAddedCount--;
                totalToBeUpdatedCount++;
            }
        }
        // With this flag, every known resource that is neither being added nor removed counts as
        // one update. Example: known {A, B, C}, add B, remove C gives one more update for A.
        if (plan.isUpdateIntrospectedResources()) {
            Set<PathType> remainingResourcesToUpdate = new HashSet<PathType>(introspectedResourceIdSet);
            for (PathTypeSubtype add : toBeAddedSet) {
                remainingResourcesToUpdate.remove(new PathType(add.getPath(), add.getType()));
            }
            if (toBeRemoved != null) {
                for (PathTypeSubtype remove : toBeRemoved) {
                    remainingResourcesToUpdate.remove(new PathType(remove.getPath(), remove.getType()));
                }
            }
            totalToBeUpdatedCount += remainingResourcesToUpdate.size();
        } else {
            // Without the flag, each listed resource attribute set not among the adds counts as
            // one update.
            for (ResourceAttributes resourceAttrs : plan.getResourceAttributesList()) {
                if (!toBeAddedSet.contains(resourceAttrs.getResourceIdentifier())) {
                    totalToBeUpdatedCount++;
                }
            }
        }

        // Opened last, after the config threshold is known; failures are only logged, leaving the
        // streams null.
        createChangeEntryStream();
    }

    public void setWaitingStatus() {
        this.status = OperationStatus.WAITING;
    }

    /**
     * Returns a waiting run to INCOMPLETE, the same value a new status starts with.
     */
    public void setRunningStatus() {
        this.status = OperationStatus.INCOMPLETE;
    }

    /**
     * Cancellation takes precedence over success, so a cancelled run that reported success still
     * ends as CANCELED.
     */
    public void introspectionCompleted(boolean succeeded, boolean cancelled) {
        this.endTime = new Date();
        if (cancelled) {
            this.status = OperationStatus.CANCELED;
        } else if (succeeded) {
            this.status = OperationStatus.SUCCESS;
        } else {
            this.status = OperationStatus.FAIL;
        }
    }

    public Date getStartTime() {
        return startTime;
    }
    public Date getEndTime() {
        return endTime;
    }
    public int getAddedCount() {
        return addedCount;
    }
    public int getRemovedCount() {
        return removedCount;
    }
    public int getUpdatedCount() {
        return updatedCount;
    }
    public int getSkippedCount() {
        return skippedCount;
    }
    public int getWarningCount() {
        return warningCount;
    }
    public int getErrorCount() {
        return errorCount;
    }
    public void incrementTotalToBeAddedCount(int additionalAdds) {
        totalToBeAddedCount += additionalAdds;
    }
    public int getTotalToBeAddedCount() {
        return totalToBeAddedCount;
    }
    public int getTotalToBeRemovedCount() {
        return totalToBeRemovedCount;
    }
    public int getTotalToBeUpdatedCount() {
        return totalToBeUpdatedCount;
    }
    public OperationStatus getStatus() {
        return status;
    }
    /**
     * Resolves the entries lazily in one of three ways: the cached queue, the serialized queue, or
     * decoding the compressed bytes. It returns null when none of them is present.
     */
    public Collection<IntrospectionChangeEntry> getChangeEntries() {
        if (changeEntries2 == null) {
            // Moves the serialized queue into the cache and replaces it with compressed bytes, so
            // later serialization carries only the byte array.
            if (changeEntries != null) {
                changeEntries2 = changeEntries;
                compressedChangedEntries = compressOldChangeEntries();
                changeEntries = null;
            } else if (compressedChangedEntries != null) {
                // After deserialization the cache is empty, so the entries are decoded until the
                // NULL_ENTRY marker ends the stream.
                try {
                    InputStream is = new ByteArrayInputStream(compressedChangedEntries);
                    GZIPInputStream zin = new GZIPInputStream(is);
                    ObjectInputStream ois = new ObjectInputStream(zin);
                    changeEntries2 = new LinkedBlockingQueue<IntrospectionChangeEntry>();
                    Object entry  = ois.readObject();
                    while (!IntrospectionChangeEntry.NULL_ENTRY.equals(entry)) {
                        IntrospectionChangeEntry changeEntry = (IntrospectionChangeEntry)entry;
                        changeEntries2.add(changeEntry);
                        entry  = ois.readObject();
                    }
                    ois.close();
                } catch (IOException e) {
                    logger.log(e);
                } catch (ClassNotFoundException e) {
                    logger.log(e);
                }
            }
        }
        return changeEntries2;
    }

    /**
     * Writes entries in the same framing closeChangeEntryStream produces, so the decoder in
     * getChangeEntries can read either; returns null on an I/O failure.
     */
    private byte[] compressOldChangeEntries() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream zos = new GZIPOutputStream(bos);

            ObjectOutput oos = new ObjectOutputStream(zos);

            // Write out all change entries, terminated by the null entry
            for (IntrospectionChangeEntry entry : changeEntries) {
                oos.writeObject(entry);
            }
            oos.writeObject(IntrospectionChangeEntry.NULL_ENTRY);

            // Closing finishes the gzip trailer; reading bos before this would give a truncated
            // stream.
            oos.close();

            return bos.toByteArray();
        } catch (IOException e) {
            logger.log(e);
            return null;
        }
    }

    /**
     * Example: a configured value of 5 gives a threshold of 5000, compared with the summed message
     * sizes. The ObjectOutputStream constructors write stream headers at once, which is why I/O
     * errors can occur here.
     */
    private void createChangeEntryStream() {
        try {
            introspectionFullReportThreshold = 1000L *
                     NewConfig.getInteger("/sources/common/introspectionFullReportThreshold");
            introspectionFullReportSize = 0;

            fullChangeEntryByteStream = new ByteArrayOutputStream();
            GZIPOutputStream fullZos = new GZIPOutputStream(fullChangeEntryByteStream);
            fullChangeEntryStream = new ObjectOutputStream(fullZos);

            filteredChangeEntryByteStream = new ByteArrayOutputStream();
            GZIPOutputStream filteredZos = new GZIPOutputStream(filteredChangeEntryByteStream);
            filteredChangeEntryStream = new ObjectOutputStream(filteredZos);
        } catch (IOException e) {
            logger.log(e);
        }
    }

    /**
     * Runs only while the filtered stream is open, so a second call does nothing. It seals both
     * streams and keeps the full bytes if the full stream survived, otherwise the filtered bytes.
     */
    private void closeChangeEntryStream() {
        if (filteredChangeEntryStream != null) {
            try {
                if (logger.isDebug()) {
                    logger.debug("Full Introspection report size: " + introspectionFullReportSize);
                    logger.debug("Full Introspection report threshold: " + introspectionFullReportThreshold);
                    logger.debug("Using "  + (fullChangeEntryStream == null ? "FILTERED" : "FULL") +
                                 " introspection report.");
                }

                // The full stream can already be gone if logEntry dropped it after the threshold
                // was passed.
                if (fullChangeEntryByteStream != null) {
                    fullChangeEntryStream.writeObject(IntrospectionChangeEntry.NULL_ENTRY);
                    fullChangeEntryStream.close();
                }
                // Each stream needs its own end marker, because the decoder stops only at
                // NULL_ENTRY.
                filteredChangeEntryStream.writeObject(IntrospectionChangeEntry.NULL_ENTRY);
                filteredChangeEntryStream.close();
                if (fullChangeEntryByteStream != null) {
                    compressedChangedEntries = fullChangeEntryByteStream.toByteArray();
                } else {
                    compressedChangedEntries = filteredChangeEntryByteStream.toByteArray();
                }

                // Clearing the fields stops logEntry from writing further entries into the sealed
                // report.
                fullChangeEntryStream = null;
                fullChangeEntryByteStream = null;
                filteredChangeEntryStream = null;
                filteredChangeEntryByteStream = null;
            } catch (IOException e) {
                logger.log(e);
            }
        }
    }

    /**
     * Compared with getTotalToBeCompletedCount to measure progress; skipped entries count as
     * completed but have no planned total.
     */
    public int getTotalCompletedCount() {
        return addedCount + removedCount + updatedCount + skippedCount;
    }

    public int getTotalToBeCompletedCount() {
        return totalToBeAddedCount + totalToBeRemovedCount + totalToBeUpdatedCount;
    }

    /**
     * Until this is turned on, handler reports other than deletions are ignored.
     */
    public void setListenToHandlerReport(boolean listenToHandlerReportReport) {
        listenToHandlerReport = listenToHandlerReportReport;
    }

    /**
     * Logs a complete entry directly, bypassing the grouping in currentEntry, so any pending
     * currentEntry stays open.
     */
    public void logResourceIntrospected(PathTypeSubtype resourceId, IntrospectionAction action, long durationMs,
            List<MessageEntry> messages) {
        IntrospectionChangeEntry entry = new IntrospectionChangeEntry(
                resourceId.getPath(), resourceId.getType(), resourceId.getSubtype(), action, durationMs, messages);
        logEntry(entry);
    }

    /**
     * Records the resource as SKIP with a warning, so updateCount raises both skippedCount and
     * warningCount.
     */
    public void logResourceCustomized(PathTypeSubtype resourceId, IntrospectionAction intendedAction,
            long durationMs) {
        List<MessageEntry> messages = new ArrayList<MessageEntry>();
        messages.add(new MessageEntry("", "",
                "Resource was created by user or design-by-example. " + intendedAction + " requested " +
                        "skipped by the introspector.",
                null, MessageSeverity.WARNING));
        IntrospectionChangeEntry entry = new IntrospectionChangeEntry(
                resourceId.getPath(), resourceId.getType(),
                resourceId.getSubtype(),
                IntrospectionAction.SKIP, durationMs, messages);
        logEntry(entry);
    }

    /**
     * The message list passed in is appended to, not copied; a null list is replaced by a new one.
     */
    public void logResourceFailed(PathTypeSubtype resourceId, long durationMs, List<MessageEntry> messages,
            String message, Throwable ex) {
        logger.log(ex);
        String summary = message;
        // Example: message "Load failed" with an exception whose toString is "X: bad" gives the
        // summary "Load failed: X: bad".
        if (ex != null) {
            summary += ": " + ex.toString();
        }
        String detail = ExceptionUtil.getStackString(ex);

        String code = null;
        String name = null;
        MessageSeverity severity = MessageSeverity.ERROR;
        // Error code and source name come from the project exceptions; only
        // CompositeRuntimeException can lower the severity to WARNING.
        if (ex instanceof CompositeException) {
            CompositeException cex = (CompositeException) ex;
            code = Integer.toString(cex.getErrorCode());
            name = cex.getDomain();
        } else if (ex instanceof CompositeRuntimeException) {
            CompositeRuntimeException cex = (CompositeRuntimeException) ex;
            code = Integer.toString(cex.getCode());
            name = cex.getModule();
            severity = cex.isWarning() ? MessageSeverity.WARNING : MessageSeverity.ERROR;
        }
        if (code == null) {
            code = "";
        }
        if (name == null) {
            name = "";
        }
        if (messages == null) {
            messages = new ArrayList<MessageEntry>();
        }
        messages.add(new MessageEntry(code, name, summary, detail, severity));

        // A failed resource is counted as skipped, with its error counted from the added message.
        IntrospectionChangeEntry entry = new IntrospectionChangeEntry(
                resourceId.getPath(), resourceId.getType(),
                resourceId.getSubtype(),
                IntrospectionAction.SKIP, durationMs, messages);
        logEntry(entry);
    }

    /**
     * Accepts change reports from a handler and attaches them as messages to the grouped entry for
     * the affected resource.
     */
    public void logHandlerMessage(String path, short type, short subtype, String changeType, String detail) {
        // Deletions are heard from the start: the introspector finds what the source dropped while
        // the previous resources are listed, before the driver listens.
        if (!listenToHandlerReport && !"Deleted".equals(changeType)) {
            return;
        }

        // Doubled separators are collapsed, then the first path part is dropped, so the stored
        // path is relative to that leading part.
        Path resourcePath = new Path(path.replace("//", "/"));
        resourcePath = resourcePath.subpath(1, resourcePath.getNumParts());
        PathTypeSubtype resourceId = new PathTypeSubtype(resourcePath, type, subtype);

        IntrospectionAction action = getActionFromType(changeType);

        // Removals are only recorded for resources that existed before the run; other actions pass
        // through unchanged.
        if (introspectedResourceIds != null) {
            PathType resourcePathTypeId = new PathType(resourcePath, type);
            switch (action) {
                case REMOVE:
                    if (!introspectedResourceIds.contains(resourcePathTypeId)) {
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

        // May log the previous grouped entry as a side effect, when this report is for a different
        // resource.
        IntrospectionChangeEntry entry = getOrCreateChangeEntry(resourceId, action);
        MessageEntry message = createHandlerMessage(resourceId, changeType, detail);
        // Resource-type reports without detail give no message, but the entry is still created or
        // kept.
        if (message != null) {
            // Locks the entry because logEntry serializes it under the same lock.
            synchronized (entry) {
                entry.addMessage(message);
            }

            if (logger.isDebug()) {
                logger.debug("Report: " + message.getMessage());
            }
        }
    }

    /**
     * Customized and Error reports get dedicated messages; every other change type becomes an
     * introspected message.
     */
    private MessageEntry createHandlerMessage(PathTypeSubtype resourceId, String changeType, String detail) {
        if ("Customized".equals(changeType)) {
            return createCustomizedMessage(resourceId);
        }
        if ("Error".equals(changeType)) {
            return createFailedMessage(detail, null);
        }
        return createIntrospectedMessage(resourceId, changeType, detail);
    }

    // Internal types are grouped into an entry for their parent resource
    private IntrospectionChangeEntry getOrCreateChangeEntry(PathTypeSubtype resourceId, IntrospectionAction action) {

        // Non-resource types are folded into an entry keyed by the parent path with a fixed type
        // and subtype 0. Its action is UPDATE when that parent was known before the run, otherwise
        // ADD.
        boolean isInternalType = !ConvertApi.isResourceType(resourceId.getType());
        PathTypeSubtype entryId = resourceId;
        IntrospectionAction entityAction = action;

        if (isInternalType){
            switch (resourceId.getType()) {
                case 5:
                case 6:
                case 17:
                    entryId = new PathTypeSubtype(resourceId.getPath().getParentPath(), (short) 2, (short) 0);
                    break;
                case 7:
                    entryId = new PathTypeSubtype(resourceId.getPath().getParentPath(), (short) 3, (short) 0);
                    break;
                default:
                    entryId = new PathTypeSubtype(resourceId.getPath().getParentPath(), (short) 1, (short) 0);
                    break;
            }
            PathType parentId = new PathType(entryId.getPath(), entryId.getType());
            entityAction = introspectedResourceIds.contains(parentId) ?
                    IntrospectionAction.UPDATE : IntrospectionAction.ADD;
        }
        // For type 3, subtype -303, any non-remove action is replaced the same way, by whether the
        // resource was known before.
        if (!isInternalType && resourceId.getType() == 3 &&
                resourceId.getSubtype() == -303 && !IntrospectionAction.REMOVE.equals(entityAction)) {
            PathType pathTypeId = new PathType(entryId.getPath(), entryId.getType());
            entityAction = introspectedResourceIds.contains(pathTypeId) ?
                    IntrospectionAction.UPDATE : IntrospectionAction.ADD;
        }
        // Keys are compared as PathType, so subtype differences do not split entries. An existing
        // entry keeps the action it was created with, even if later messages imply another.
        boolean createEntry = currentEntry == null || currentEntry.resourceId.compareTo((PathType)entryId) != 0;
        if (createEntry) {
            // The finished entry is logged before being replaced, so each grouped entry is written
            // exactly once.
            if (currentEntry != null) {
                logEntry(currentEntry);
            }
            currentEntry = new IntrospectionChangeEntry(entryId, entityAction, System.currentTimeMillis());
            if (logger.isDebug()) {
                logger.debug("Report - New entry : " + entryId.toString() + "  Action: " + action);
            }
        }

        return currentEntry;
    }

    /**
     * Update counts based on the entry
     *
     * @param entry the logged change entry
     */
    private void updateCount(IntrospectionChangeEntry entry) {
        // Each logged entry raises exactly one of the four completed counts.
        switch (entry.action) {
            case REMOVE:
                removedCount += 1;
                break;
            case ADD:
                addedCount += 1;
                break;
            case UPDATE:
                updatedCount += 1;
                break;
            case SKIP:
                skippedCount += 1;
                break;
            default:
                throw new IllegalStateException("Introspection action is unexpected: " + entry);
        }

        // Update the warning/error counts from the entry's messages
        List<MessageEntry> messages = new ArrayList<>(entry.getMessages());
        // Only WARNING and ERROR messages are counted; other severities are ignored.
        for (MessageEntry message : messages) {
            if (message.getSeverity() == MessageSeverity.WARNING) {
                warningCount++;
            } else {
                if (message.getSeverity() == MessageSeverity.ERROR) {
                    errorCount++;
                }
            }
        }
    }

    /**
     * Streams the entry into the report, queues it for incremental fetches and counts it. Once the
     * summed message size passes the threshold, only filtered copies are kept, and the switch is
     * one-way.
     */
    private void logEntry(IntrospectionChangeEntry entry) {
        IntrospectionChangeEntry filteredEntry = null;

        // The size is added before the check, so the entry that crosses the threshold is itself
        // the first one left out of the full report.
        introspectionFullReportSize += entry.getMessagesSize();

        // Before initializeStatus or after the streams are sealed, no report is written; the entry
        // is still queued and counted.
        if (filteredChangeEntryStream != null)
        try {
            filteredEntry = entry.createFilteredEntry();
            // One lock guards the threshold switch and both writes, so concurrent loggers cannot
            // interleave objects in either stream.
            synchronized (filteredChangeEntryStream) {
                // Example: threshold 5000 with entries of size 3000 then 2500: the first goes into
                // the full stream; the second makes the sum 5500, the full stream is discarded,
                // and only the filtered copy is written.
                if (introspectionFullReportSize > introspectionFullReportThreshold) {
                    if (fullChangeEntryStream != null) {
                        if (logger.isDebug()
                                ) {
                            logger.debug("Filtering introspection report");
                        }
                        // Closing only releases the full stream; its bytes are discarded along
                        // with the buffer.
                        fullChangeEntryStream.close();
                        fullChangeEntryByteStream = null;
                        fullChangeEntryStream = null;
                    }
                } else {
                    synchronized (entry) {
                        fullChangeEntryStream.writeObject(entry);
                    }
                }
                synchronized (filteredEntry) {
                    filteredChangeEntryStream.writeObject(filteredEntry);
                }
            }
        } catch (IOException e) {
            logger.log(e);
        }

        // Queue the entry for incremental updates, filtered once the report is too large
        if (introspectionFullReportSize > introspectionFullReportThreshold) {
            // Reuses the filtered copy made above when one exists, otherwise makes it here because
            // the streams are closed.
            if (filteredEntry == null) {
                filteredEntry = entry.createFilteredEntry();
            }
            entry = filteredEntry;
        }
        changeEntryUpdates.add(entry);

        // Counts use the queued entry, so past the threshold warnings and errors come from the
        // filtered messages.
        updateCount(entry);
    }

    /**
     * Call once at the end of a run: it logs the pending grouped entry and seals the report into
     * compressedChangedEntries.
     */
    public void flushCurrentEntry() {
        if (currentEntry != null) {
            logEntry(currentEntry);
            currentEntry = null;
        }
        closeChangeEntryStream();
    }

    /**
     * Example: a type name "TABLE" becomes "Table" in the message text.
     */
    private MessageEntry createCustomizedMessage(PathTypeSubtype resourceId) {
        if (ConvertApi.isResourceType(resourceId.getType())) {
            warningCount++;
        }
        String typeName = ConvertApi.convertMetadataOrInternalTypeToTypeString(resourceId.getType());
        typeName = Character.toUpperCase(typeName.charAt(0)) + typeName.substring(1).toLowerCase();
        return new MessageEntry("", "", typeName + " '" + resourceId.getPath().getName() + "' is customized.  Skipped by the introspector.",
                                    null, MessageSeverity.WARNING);
    }

    /**
     * From the handler path the exception is null, so the result is an ERROR message with an empty
     * code and name and no detail.
     */
    private MessageEntry createFailedMessage(@NotNull String message, @Nullable Throwable ex) {
        logger.log(ex);
        String summary = message;
        if (ex != null) {
            summary += ": " + ex.toString();
        }
        String detail = ex == null ? null : ExceptionUtil.getStackString(ex);

        String code = "";
        String name = "";
        MessageSeverity severity = MessageSeverity.ERROR;
        if (ex instanceof CompositeException) {
            CompositeException cex = (CompositeException) ex;
            code = Integer.toString(cex.getErrorCode());
            name = cex.getDomain();
        } else if (ex instanceof CompositeRuntimeException) {
            CompositeRuntimeException cex = (CompositeRuntimeException) ex;
            code = Integer.toString(cex.getCode());
            name = cex.getModule();
            severity = cex.isWarning() ? MessageSeverity.WARNING : MessageSeverity.ERROR;
        }

        return new MessageEntry(code, name, summary, detail, severity);
    }

    /**
     * Internal types always get an INFO message built from the change type, lower-cased type name
     * and resource name; resource types get one only when detail is present.
     */
    private MessageEntry createIntrospectedMessage(PathTypeSubtype resourceId,
            String changeType, String detail) {
        boolean isInternalType = !ConvertApi.isResourceType(resourceId.getType());
        if (isInternalType) {
            if (detail == null) {
                detail = "";
            }
            String typeName = ConvertApi.convertMetadataOrInternalTypeToTypeString(resourceId.getType());
            typeName = typeName.toLowerCase();
            return new MessageEntry("", "", changeType + " " + typeName + " '" + resourceId.getPath().getName() +
                    "'. " + detail, null, MessageSeverity.INFO);
        }

        if (detail == null) {
            return null;
        } else {
            return new MessageEntry("", "", detail, null, MessageSeverity.INFO);
        }
    }

    /**
     * Customized reports count as updates and errors as skips; an unknown change type gives null.
     */
    private IntrospectionAction getActionFromType(String changeType) {
        if ("Added".equals(changeType)) {
            return IntrospectionAction.ADD;
        }
        if ("Deleted".equals(changeType)) {
            return IntrospectionAction.REMOVE;
        }
        if ("Updated".equals(changeType)) {
            return IntrospectionAction.UPDATE;
        }
        if ("Customized".equals(changeType)) {
            return IntrospectionAction.UPDATE;
        }
        if ("Error".equals(changeType)) {
            return IntrospectionAction.SKIP;
        }
        return null;
    }

    /**
     * One-line progress text: status, source, times, then planned, completed and message counts.
     */
    public String getCurrentSummary() {
        StringBuilder builder = new StringBuilder();
        builder.append("Introspect Status: ").append(status).append(" ");
        builder.append("DS: ").append(dsPath).append(" ");
        if (startTime != null) {
            builder.append("Start: ").append(startTime).append(" ");
        }
        if (endTime != null) {
            builder.append("End: ").append(endTime).append(" ");
        }
        builder.append(" / To Add: ").append(totalToBeAddedCount).append(" ");
        builder.append(" To Remove: ").append(totalToBeRemovedCount).append(" ");
        builder.append(" To Update: ").append(totalToBeUpdatedCount).append(" ");
        builder.append(" / Added: ").append(addedCount).append(" ");
        builder.append(" Removed: ").append(removedCount).append(" ");
        builder.append(" Updated: ").append(updatedCount).append(" ");
        builder.append(" Skipped: ").append(skippedCount).append(" ");
        builder.append(" / Errors: ").append(errorCount).append(" ");
        builder.append("Warnings: ").append(warningCount);

        return builder.toString();
    }

    /**
     * Fetch incremental updates since the last fetch.
     *
     * @param changeEntries The list to put the entries in.
     * @return  The number of entries added.
     */
    public int fetchIncrementalUpdate(List<IntrospectionChangeEntry> changeEntries) {
        // Draining removes what it returns, so each queued entry is delivered to only one fetch.
        return changeEntryUpdates.drainTo(changeEntries);
    }

    /**
     * Fetch up to <i>size</i> incremental updates since the last fetch.
     *
     * @param changeEntries The list to put the entries in.
     * @param size The maximum number of entries to fetch.
     * @return  The number of entries added.
     */
    public int fetchIncrementalUpdate(List<IntrospectionChangeEntry> changeEntries, int size) {
        return changeEntryUpdates.drainTo(changeEntries, size);
    }

    /**
     * Must be set before handler messages that need the known-resource lookup arrive.
     */
    public void setIntrospectedResourceIds(SortedSet<PathType> introspectedResourceIds) {
        this.introspectedResourceIds = introspectedResourceIds;
    }

    @Override
    public String toString() {
        // Calls getChangeEntries, which may convert the serialized queue into compressed bytes as
        // a side effect.
        return "IntrospectionStatus{" +
                "addedCount=" + addedCount +
                ", dsPath=" + dsPath +
                ", status=" + status +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", removedCount=" + removedCount +
                ", updatedCount=" + updatedCount +
                ", skippedCount=" + skippedCount +
                ", totalToBeAddedCount=" + totalToBeAddedCount +
                ", totalToBeRemovedCount=" + totalToBeRemovedCount +
                ", totalToBeUpdatedCount=" + totalToBeUpdatedCount +
                ", warningCount=" + warningCount +
                ", errorCount=" + errorCount +
                ", listenToHandlerReport=" + listenToHandlerReport +
                ", currentEntry=" + currentEntry +
                ", changeEntries=" + getChangeEntries() +
                ", changeEntryUpdates=" + changeEntryUpdates +
                ", introspectedResourceIds=" + introspectedResourceIds +
                '}';
    }

    /**
     * Builds a text report from the decoded entries; each line gives status, action, path and
     * type, followed by its messages.
     */
    public String getFullReport(boolean includeSkips) {
        StringBuilder builder = new StringBuilder();

        Collection<IntrospectionChangeEntry> changes = getChangeEntries();
        if (changes != null && !changes.isEmpty()) {
            builder.append("Re-Introspection Status: ").append(status).append("\n");

            for (IntrospectionChangeEntry entry : changes) {
                // SKIP entries, which include failed and customized resources, appear only when
                // includeSkips is set.
                if (includeSkips || (entry.action != IntrospectionAction.SKIP)) {
                    builder.append("  ").append(entry.getStatus());
                    builder.append(" - ").append(entry.getAction());
                    builder.append(": ").append(entry.getPath());
                    builder.append(" [").append(entry.getType());
                    builder.append("]\n");

                    // Detail text, such as a stack trace, is printed on its own extra-indented
                    // line under the message.
                    if (entry.getMessages() != null) {
                        for (MessageEntry message : entry.getMessages()) {
                            builder.append("    ").append(message.getSeverity());
                            builder.append(": ").append(message.getMessage()).append("\n");

                            if (message.getDetail() != null) {
                                builder.append("    ").append("    ");
                                builder.append(message.getDetail()).append("\n");
                            }
                        }
                    }
                }
            }
        } else {
            builder.append("No changes found during re-introspection");
        }

        return builder.toString();
    }

    public void setIntrospectorVersion(int introspectorVersion) {
        this.introspectorVersion = introspectorVersion;
    }

    public int getIntrospectorVersion() {
        return introspectorVersion;
    }
}
