package com.lanlelix.discovery.relationship;

import com.telrator.common.repository.RelationshipCriteria;
import com.telrator.common.repository.RelationshipType;
import com.telrator.common.task.TaskStatus;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.task.AbstractTask;
import com.telrator.server.task.TaskContext;
import com.telrator.server.task.TaskManager;
import com.lanlelix.discovery.DiscoveryManager;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;
import com.lanlelix.discovery.index.TableIndexer;
import com.lanlelix.discovery.logging.DiscoveryLogger;
import com.lanlelix.discovery.util.ScanRate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Scans the system for relationships.
 * 
 * The scan implementation uses these three input tables:
 *         "From": Tables/columns on the from side of the scan
 *         "To": Tables/columns on the to side of the scan
 *         "Intersection": Tables/columns present in both the "From" and
 *         the "To" list
 * 
 * Portion A: Selfcompare for each column in the intersection list. 
 * Portion B: Compare each column from intersection list against each column in the "From" list.
 * Portion C: Compare each column from intersection list against each column in the "To" list.
 * Portion D: Compare each column from "From" list against each column in the "To" list.
 * 
 * Illustration:
 *    From   To   Intersection
 *    f1,f2  t1   i1,i2
 * 
 * Combinations:
 *        A
 *    i1 with i2
 *        B
 *    i1 with f1
 *    i1 with f2
 *    i2 with f1
 *    i2 with f2
 *        C
 *    i1 with t1
 *    i2 with t1
 *        D
 *    f1 with t1
 *    f2 with t1
 */
public class RelationshipScanner extends AbstractTask {
    /** The logger. */
    @SuppressWarnings("unused")
    private static DiscoveryLogger logger = DiscoveryLogger.getLogger(RelationshipScanner.class); 

    /** Minimum chunk size for scheduling individual tasks. */
    public static final int MIN_COLUMN_CHUNK_SIZE = 1000;

    /**
     * The globalScanRate. It is static and shared by all relationship scans.
     */
    static ScanRate globalScanRate = new ScanRate();

    /**
     * precalculatedNumPairs is taken from objUsedInTask - if 
     * objUsedInTask is not available, we do the calculation 
     */
    private long precalculatedNumPairs = 0;

    /**
     * Cancel key used for cancelling chunked search
     */
    private boolean isCancelled;

    /** 
     * boolean to indicate the completion of run() 
     */
    private boolean isFinished;

    /**
     * RelationshipScanner 
     * 
     * @param name              name of this task
     * @param resourceIds       List of resourceIds to scan. Passed on to the scheduled tasks.
     * @param fromResourceIds   List of resourceIds to be used as the from tables for relationships
     * @param toResourceIds     List of resourceIds to be used as the to tables for relationships
     * @param objUsedInTask     Precalculated number of pairs as a Long. Could be null.
     * @param scanId            id for relationship scan. Used as scanId in any scheduled task
     * @param chunkNumber       Chunk Number assigned to this task
     * @param chunkSize         chunk size of this task
     * @param flags             flags for the relationship scanner
     */
    public RelationshipScanner( String name, List<Integer> resourceIds, List<Integer> fromResourceIds,
            List<Integer> toResourceIds, Object objUsedInTask, int scanId, int chunkNumber, long chunkSize, int flags )
    {
        // A null objUsedInTask leaves precalculatedNumPairs at 0, which timeRemainingMillis treats
        // as "not yet computed". Any non-null value must be a Long, or the cast throws
        // ClassCastException.
        super(name, resourceIds, fromResourceIds, toResourceIds, objUsedInTask, scanId, chunkNumber, chunkSize, flags);

        if ( objUsedInTask != null )
            precalculatedNumPairs = ((Long) objUsedInTask);

    }

    @Override
    public void run() {
        // The finally block makes timeRemainingMillis report 0 once run() ends, even when it ends
        // with an exception.
        try {
            // Flag bit 1 requests deletion instead of discovery
            if ( ( flags & 1 ) == 0 ) {
                discoverRelationships();
            } else {
                // Delete all discovered relationships of the fromResourceIds/toResourceIds tables.
                deleteRelationships( fromResourceIds, toResourceIds, -1 );
                // Clear the cache if inactive
                DiscoveryManager.Provider.getInstance().clearCacheIfInactive();
            }
        } finally {
            isFinished = true;
        }
    }

    /**
     * convertTableIdsToListOfColumnSet -- convert a list of tableIds to a list
     * of columns columnSet.
     * 
     * @param listOfTableIds
     * @return a list of columns
     */
    private List<ColumnSet> convertTableIdsToListOfColumnSet( List<Integer> listOfTableIds ) {
        List<ColumnSet> listOfColumnSets = new ArrayList<ColumnSet>();

        RepositoryConnection repoConn = RepositoryManager.Provider.getInstance()
                .getReadOnlyConnection();
        try {
            for ( Integer tableId : listOfTableIds ) {
                // get the id and find the corresponding resource.
                Resource metadata = repoConn.getResource( tableId );
                // Resources rejected by isTableToIndex add no columns. The cast below is reached
                // only for accepted resources, and a non-Table resource would throw
                // ClassCastException there.
                if ( TableIndexer.isTableToIndex( metadata ) ) {
                    Table table = ( (com.telrator.server.repository.Table) metadata );
                    Column[] columns = TableIndexer.columnsToIndex( table );

                    String tableName = table.getName();
                    int id = table.getId();

                    for ( Column column : columns ) {
                        // Each column becomes its own single-column ColumnSet, so the pairs are
                        // always counted per column, not per table.
                        listOfColumnSets.add( new ColumnSet( tableName, id, new String[] {column.getName()},
                                new int[] {column.getId()} ) );
                    }
                }
            }
        } finally {
            // The read-only connection is closed even when a lookup throws.
            repoConn.close( true );
        }

        return listOfColumnSets;
    }

    /**
     * discoverRelationships 
     * Split the tables into "intersection", "From", "To" and schedule
     * ColumnScanner and CrossColumnScanner tasks in chunks for those comparisons.
     */
    private void discoverRelationships() {
        // Children are only collected in this context, and scheduleAndCommit runs only after all
        // four portions. A cancel seen between portions returns before that call.
        final TaskContext taskContext = TaskManager.getDiscoveryInstance().createTaskContext();

        // Portion A: Selfcompare Intersection
        List<Integer> interSectionOfTableIds = new ArrayList<Integer>();
        // Duplicate ids in fromResourceIds stay duplicated in the intersection, because retainAll
        // keeps every occurrence that is also in toResourceIds.
        interSectionOfTableIds.addAll( fromResourceIds );
        interSectionOfTableIds.retainAll( toResourceIds );

        // Portion B: Prepare Intersection against From
        List<Integer> fromTableIds = new ArrayList<Integer>();
        fromTableIds.addAll( fromResourceIds );
        // removeAll drops every occurrence, so from, to and intersection share no table id.
        fromTableIds.removeAll( interSectionOfTableIds );

        // Portion C: Prepare Intersection against To
        List<Integer> toTableIds = new ArrayList<Integer>();
        toTableIds.addAll( toResourceIds );
        toTableIds.removeAll( interSectionOfTableIds );

        // With an empty intersection, only portion D can produce work.
        if ( interSectionOfTableIds.size() > 0 ) {

            final List<ColumnSet> listOfColumnSets = convertTableIdsToListOfColumnSet( interSectionOfTableIds );
            ScanList scanList = new ScanList( "ScanList for selfColumnScanner", listOfColumnSets, null, null );

            // The cast makes the multiplication long, so large column counts do not overflow int.
            // For example, 5 columns give 5*4/2 = 10 pairs, and a single column gives 0 pairs and
            // no chunks.
            final long numPairs = scanList.selfList.size() * (long) ( scanList.selfList.size() - 1 ) / 2;
            // Aims for about four chunks per concurrent task, never fewer than 1000 pairs each.
            // For example, 100000 pairs with 8 tasks gives 100000/32 = 3125.
            final long columnChunkSize = Math.max( MIN_COLUMN_CHUNK_SIZE,
                    numPairs / (long) ( TaskManager.getDiscoveryInstance().getMaxConcurrentTasks() * 4 ) );
            // Ceiling division, so 2500 pairs in chunks of 1000 give 3 chunks.
            final long numChunks = ( numPairs + ( columnChunkSize - 1 ) ) / columnChunkSize;

            for ( int num = 0; num < numChunks; num++ ) {
                // columnChunkSize is long, so the start offset is computed in long arithmetic.
                final long start = num * columnChunkSize;
                long end = start + columnChunkSize;
                // The last chunk ends at numPairs and may be shorter. With 2500 pairs, the ranges
                // are 1-1000, 1001-2000 and 2001-2500.
                if ( num == numChunks - 1 )
                    end = numPairs;

                final String displayName = "Scan relationships from " + ( start + 1 ) + " to " + end;

                // Schedule the Tasks
                taskContext.addChildTaskIfAbsent( this, new ColumnScanner( displayName, resourceIds, fromResourceIds,
                        toResourceIds, scanList, scanId, num, columnChunkSize, 0 ) );

            }

        }// portion A

        // Check if the operation is canceled.
        if ( isCancelled )
            return;

        // Portion B: For each column in Intersection against From tables.
        if ( ( fromTableIds.size() > 0 ) && ( interSectionOfTableIds.size() > 0 ) ) {
            // The from-only columns go in fromList and the intersection columns in toList.
            ScanList scanList = new ScanList( "ScanList for CrossColumnScanner scanId=" + scanId, null,
                    convertTableIdsToListOfColumnSet( fromTableIds ),
                    convertTableIdsToListOfColumnSet( interSectionOfTableIds ) );

            scheduleCrossColumnScanner( taskContext, "Scan relationships between \"from\" and \"intersection\"",
                    scanList );
        }// portion B

        // Check if the operation is canceled.
        if ( isCancelled )
            return;

        // Portion C: For each column in Intersection against To tables.
        if ( ( toTableIds.size() > 0 ) && ( interSectionOfTableIds.size() > 0 ) ) {
            ScanList scanList = new ScanList( "ScanList for CrossColumnScanner scanId=" + scanId, null,
                    convertTableIdsToListOfColumnSet( toTableIds ),
                    convertTableIdsToListOfColumnSet( interSectionOfTableIds ) );

            scheduleCrossColumnScanner( taskContext, "Scan relationships between \"to\" and \"intersection\"",
                    scanList );
        }// portion C

        // Check if the operation is canceled.
        if ( isCancelled )
            return;

        // Portion D: Classic schedule relationship check: From to To
        if ( ( fromTableIds.size() > 0 ) && ( toTableIds.size() > 0 ) ) {
            ScanList scanList = new ScanList( "ScanList for CrossColumnScanner scanId=" + scanId, null,
                    convertTableIdsToListOfColumnSet( fromTableIds ), convertTableIdsToListOfColumnSet( toTableIds ) );

            scheduleCrossColumnScanner( taskContext, "Scan relationships between \"from\" and \"to\"", scanList );
        }// Portion D

        // Check if the operation is canceled.
        if ( isCancelled )
            return;

        // Schedule the sub tasks
        taskContext.scheduleAndCommit();

    }

    /**
     * scheduleCrossColumnScanner -- schedule CrossColumnScanner by partitioning the list.
     * 
     * @param taskContext
     * @param displayName
     * @param scanList
     */
    private void scheduleCrossColumnScanner( final TaskContext taskContext, String displayName, ScanList scanList ) {
        // The cast before the multiplication keeps fromList.size() * toList.size() from
        // overflowing int.
        final long numPairs = (long) scanList.fromList.size() * scanList.toList.size();
        // Aims for about two chunks per concurrent task, with the same 1000-pair minimum as the
        // self comparison.
        final long columnChunkSize = Math.max( MIN_COLUMN_CHUNK_SIZE,
                ( numPairs ) / (long) ( TaskManager.getDiscoveryInstance().getMaxConcurrentTasks() * 2 ) );
        final long numChunks = ( numPairs + ( columnChunkSize - 1 ) ) / columnChunkSize;

        // Every child receives its chunk number and the shared chunk size. The display range is
        // 1-based and inclusive.
        for ( int num = 0; num < numChunks; num++ ) {
            final long start = num * columnChunkSize;
            long end = start + columnChunkSize;
            if ( num == numChunks - 1 )
                end = numPairs;
            final String indTaskDisplayName = displayName + " from " + ( start + 1 ) + " to " + end;

            // Schedule the Tasks
            taskContext.addChildTaskIfAbsent( this, new CrossColumnScanner( indTaskDisplayName, resourceIds,
                    fromResourceIds, toResourceIds, scanList, scanId, num, columnChunkSize, 0 ) );

        }// schedule one round of comparison
    }

    /**
     * deleteRelationships -- will delete all relationships discovered from any
     * relationship scanners. Discovered relationships with scanId will not be deleted,
     * unless scanId is -1.
     * 
     * @param fromTableIds
     * @param toTableIds
     * @param scanId
     */
    static void deleteRelationships( List<Integer> fromTableIds, List<Integer> toTableIds, int scanId ) {
        // The set merges ids found in both lists, so each table is queried once.
        final HashSet<Integer> tableIds = new HashSet<Integer>();
        // Copy tables to hashSet
        for ( int fromId : fromTableIds )
            tableIds.add( fromId );

        for ( int toId : toTableIds )
            tableIds.add( toId );

        // Tables are handled in batches of at most 100, each with its own read-write connection.
        final int MAX_BATCH_SIZE = 100;

        final RelationshipCriteria criteria = new RelationshipCriteria();
        criteria.setRelationshipTypes( new RelationshipType[] {RelationshipType.DISCOVERED} );
        criteria.setScanIdFilter( scanId );

        final Iterator<Integer> iter = tableIds.iterator();
        while ( iter.hasNext() ) {
            ArrayList<Integer> list = new ArrayList<Integer>();

            // The last batch holds whatever remains and may be smaller than 100.
            for ( int counter = 0; iter.hasNext() && counter < MAX_BATCH_SIZE; counter++ ) {
                // Build a list of MAX_BATCH_SIZE tables
                list.add( iter.next() );
            }

            // Work on this batch
            // Delete relationships
            final RepositoryConnection repoConn = RepositoryManager.Provider.getInstance()
                    .getReadWriteConnection();
            try {
                List<Relationship> relationshipsToDelete = repoConn.getRelationshipsByCriteria( list, criteria );

                for ( Relationship r : relationshipsToDelete ) {
                    // Delete the relationship if scanId is -1 (delete all),
                    // or if the scanId doesn't match the relationship scanId (don't delete this scanId result)
                    if ( ( scanId == -1 ) || ( r.getScanId() != scanId ) )
                        r.delete();
                }

                // Each batch is closed with true only after all its deletions. Batches closed
                // earlier are not reached by a later failure.
                repoConn.close( true );
            } catch ( Throwable t ) {
                // If close(true) itself throws, the connection may already be closed, so it is
                // only closed again when still open.
                if ( !repoConn.isClosed() )
                    repoConn.close( false );
                throw DiscoveryRuntimeException.rethrow( t );
            }

        }
    }

    @Override
    public void cancel() {
        // Sets a flag only. It is checked between the portions of discoverRelationships, and child
        // tasks built from this scanner receive no cancel from here.
        isCancelled = true;
    }

    @Override
    public void complete(TaskStatus status) {
        // no-op
    }

    @Override
    public long rowsProcessed() {
        // This task always reports 0 rows.
        return 0;
    }

	/**
	 * computeNumPairs -- Calculate the numPairs from the given lists of tables.
	 * 
	 * @param scanId
	 * @param fromOriTableIds Table id used for from list
	 * @param toOriTableIds Table id used for to list
	 * @return the estimated number of Pairs.
	 */	
	public static long computeNumPairs(int scanId, List<Integer> fromOriTableIds, List<Integer> toOriTableIds) {
		RelationshipManager manager = DiscoveryManager.Provider.getInstance().getRelationshipManager();

		long numPairs = 0;
		// Portion A: Selfcompare Intersection
		List<Integer> interSectionOfTableIds = new ArrayList<Integer>();
		interSectionOfTableIds.addAll(fromOriTableIds);
		interSectionOfTableIds.retainAll(toOriTableIds);

		// Portion B: Prepare Intersection against From
		List<Integer> fromTableIds = new ArrayList<Integer>();
		fromTableIds.addAll(fromOriTableIds); 
		fromTableIds.removeAll(interSectionOfTableIds);

		// Portion C: Prepare Intersection against To
		List<Integer> toTableIds = new ArrayList<Integer>();
		toTableIds.addAll(toOriTableIds);
		toTableIds.removeAll(interSectionOfTableIds);

		if (interSectionOfTableIds.size() > 0) {
			
			// The counts here are of tables, not of the columns used when scheduling. For example,
			// from [1,2,3] and to [3,4] give A 0 + B 2 + C 1 + D 2 = 5.
			numPairs += (interSectionOfTableIds.size() * (interSectionOfTableIds.size() - 1L))/2L;

		}// portion A

		// Portion B: For each column in Intersection against From tables.
		if (fromTableIds.size() > 0 && interSectionOfTableIds.size() > 0) {
			numPairs += ((long) fromTableIds.size() * interSectionOfTableIds.size());
		}// portion B

		// Portion C: For each column in Intersection against To tables.
		if (toTableIds.size() > 0 && interSectionOfTableIds.size() > 0) {
			numPairs += ((long) toTableIds.size() * interSectionOfTableIds.size());	
		}// portion C

		// Portion D: Classic schedule relationship check: From to To
		if (fromTableIds.size() > 0 && toTableIds.size() > 0) {
			numPairs += ((long) fromTableIds.size() * toTableIds.size());
		}// Portion D
		
		// The total is stored under scanId as a side effect of the estimate.
		manager.putNumPairsForScanId(scanId, numPairs);

		return numPairs;
	
	}

	/**
     * getTimeRemaining
     * 
     * @return the remaining number of milliseconds for the execution
     */
    @Override
    public long timeRemainingMillis() {
        // A finished run always reports 0, whatever the estimate.
        if (isFinished)
            return 0;
        
        long millis = 0;

        // If we don't have precalculatedNumPairs.  Then we recalculate
        if (precalculatedNumPairs == 0) {
        	// A computed total of 0 is indistinguishable from "not computed", so it is recomputed
        	// on each call.
        	precalculatedNumPairs = computeNumPairs(scanId, fromResourceIds, toResourceIds);
        }

        // Without any rate samples, a rate of 0.25 ms per pair is assumed, so 10000 pairs give
        // 2500 ms.
        if ( globalScanRate.getSampleSize() > 0 )
            millis = globalScanRate.calcRemainingTime( 0, precalculatedNumPairs );
        else {
            // Use an inferred scan rate.  Assume it takes .25 milliseconds per pair.
            millis = precalculatedNumPairs / 4;
        }

        return millis;
            
    }
    
}
