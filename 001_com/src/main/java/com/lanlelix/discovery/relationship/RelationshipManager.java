/*
 * Maintains foreign-key relationships in the repository for changed tables, and holds per-scan
 * discovery results in memory. initialize creates the three per-scan maps and registers a
 * pre-commit listener. Until it runs, every cache method would hit a null map; shutdown
 * unregisters the same listener. For each committed batch, the listener passes the parallel event
 * and id arrays to a handler. The handler creates relationships for added tables, deletes those of
 * removed and updated tables using the pre-change view, and then recreates the updated ones from
 * the post-change view. Separately, discovery code stores column-pair counts, candidate column-set
 * pairs and filtered, direction-normalized relationships, all keyed by scan id.
 */
package com.lanlelix.discovery.relationship;

import com.telrator.common.api.AttributeList;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.RelationshipCardinality;
import com.telrator.common.repository.RelationshipCriteria;
import com.telrator.common.repository.RelationshipStatus;
import com.telrator.common.repository.RelationshipType;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.ForeignKey;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.internal.IdPair;
import com.lanlelix.discovery.DefaultDiscoveryManager;
import com.lanlelix.discovery.DiscoveryTableIterator;
import com.lanlelix.discovery.logging.DiscoveryLogger;
import com.lanlelix.discovery.relationship.factor.KeyFactor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
 * The Relationship Manager
 *
 * Keeps foreign key relationships in the repository in step with table changes
 * and caches the relationships discovered for each scan.
 */
public class RelationshipManager  {

    private static DiscoveryLogger logger = DiscoveryLogger.getLogger(DefaultDiscoveryManager.class);

    public static final Class[] PLUGIN_CLASSES = {ColumnMatcher.class};

    // our status: true if we have issued a shutdown call, else false
    private boolean isShutdown;

    //this list contains datasources that we want to ignore when creating relationships
    private static HashSet<Integer> ignoreDatasourceList = new HashSet<Integer>();
    /**
     * Static like the set it guards, so the datasource lookup runs at most once for the class and
     * its result is shared by every instance of the manager.
     */
    private static boolean ignoreDatasourceListIsSet = false;

    /**
     * our listener for repository change events
     */
    private RepositoryChangeListener changeListener;

    // map containing the number of column pairs for each scan id
    private HashMap<Integer, Long> numPairsCache;

    // map containing the relationships for a given scan id
    private HashMap<Integer, ArrayList<DiscoveredRelationship>> relationshipCache;

    // pairs which should be checked for multicolumn discovery
    private HashMap<Integer, ColumnSetPair[]> multiColumnRelationshipScanningPoolForScanId;

	/**
	 * Must be called before any cache method or change event, because the maps and the listener
	 * are created only here; calling it again replaces all three maps with empty ones.
	 */
	public void initialize() {
        numPairsCache = new HashMap<Integer, Long>();
        relationshipCache = new HashMap<Integer, ArrayList<DiscoveredRelationship>>();
        multiColumnRelationshipScanningPoolForScanId = new HashMap<Integer, ColumnSetPair[]>();

        changeListener = new RelationshipChangeListener();
        // Register a pre-commit change listener with priority 7.
        final RepositoryManager rm = RepositoryManager.Provider.getInstance();
        rm.getRepository().registerPreCommitChangeListener(changeListener,
                (short) 2, (short) 32100, 7,
                "RelationshipManager");
    }

    /**
     * Overwrites any count stored earlier for the same scan id.
     */
    public void putNumPairsForScanId(int scanId, long count) {
        numPairsCache.put(scanId, Long.valueOf(count));
    }

    /**
     * An unknown scan id yields 0 rather than null, so a scan with no recorded count looks the
     * same as one with zero pairs.
     */
    public long getNumPairsForScanId(int scanId) {
        Long count = numPairsCache.get(scanId);
        if (null == count) {
            return 0;
        }
        return count.longValue();
    }

    /**
     * Filters the incoming relationships, boosts many-to-many scores, normalizes direction and
     * appends the results to the scan's cached list; repeated calls for the same scan accumulate
     * rather than replace.
     */
    public synchronized void addInRelationshipsForMultiColumnKeyComparison(int scanId,
            List<DiscoveredRelationship> relationshipList, float weightForCardinalityFactor) {
        // The scan's list is created even when the input is empty, so after any call
        // getRelationshipCacheByScanId returns an empty list instead of null for that scan.
        ArrayList<DiscoveredRelationship> relationshipListForScanId = relationshipCache.get(scanId);
        if (relationshipListForScanId == null) {
            relationshipCache.put(scanId, new ArrayList<DiscoveredRelationship>());
            relationshipListForScanId = relationshipCache.get(scanId);
        }
        if (relationshipList == null || relationshipList.size() == 0) return;

        float calculatedScore = 0;
        for (DiscoveredRelationship oneRelationship : relationshipList) {
        	// Both thresholds are strict: a locality of exactly 0.5 with a name factor of exactly
        	// 0.6 is kept, while a locality of 0.49 drops the relationship whatever its name
        	// factor.
        	ColumnFactors cf = oneRelationship.getFactors();
        	// Ignore this relationship if the locality and nameFactor are low
        	if (cf.locality < 0.5f || cf.nameFactor < 0.6f) {
        		continue;
        	}
            // boost the score of many-to-many relationships by the weighted key factor
            if (oneRelationship.getRelationshipCardinality() == RelationshipCardinality.MANY_TO_MANY) {
                // The boost is added to the relationship's existing score and written back into
                // that same object; for example, a score of 0.7 with weight 0.2 and a larger
                // factor of 0.5 becomes 0.8.
                calculatedScore = oneRelationship.getScore();
                calculatedScore += weightForCardinalityFactor * KeyFactor.getLargerFactor();
                oneRelationship.setScore(calculatedScore);
            }
            //if we have not flipped the from/to tables flip it so that from
            //table id is smaller than to table id.
            if(oneRelationship.getFromColumns().tableId > oneRelationship.getToColumns().tableId){
                // The flipped relationship is stored in place of the original, so every cached
                // entry has a from table id no larger than its to table id; tables 9 and 4 are
                // stored as 4 to 9, and equal ids stay as given.
                relationshipListForScanId.add(oneRelationship.getFlipFromToDiscoveredRelationship());
            }else {
            	relationshipListForScanId.add(oneRelationship);
            }
        }
    }

    /**
     * Replaces any pool already stored for this scan id.
     */
    public synchronized void addInMultiColumnRelationshipScanningPoolForScanId(int scanId,
            ColumnSetPair[] multiColumnScanningPoolForScanId) {
    	multiColumnRelationshipScanningPoolForScanId.put(scanId, multiColumnScanningPoolForScanId);
    }

    /**
     * Returns null when no pool was stored for the scan or it has been removed.
     */
    public synchronized ColumnSetPair[] getMultiColumnRelationshipScanningPoolForScanId(int scanId) {
        return multiColumnRelationshipScanningPoolForScanId.get(scanId);
    }

    public synchronized void removeMultiColumnRelationshipScanningPoolForScanId(int scanId) {
        if (multiColumnRelationshipScanningPoolForScanId.containsKey(scanId)) {
        	multiColumnRelationshipScanningPoolForScanId.remove(Integer.valueOf(scanId));
        }
    }

    /**
     * Returns the sorted list of relationships for a given scan id.
     * @return list of relationships
     */
    public synchronized ArrayList<DiscoveredRelationship> getRelationshipCacheByScanId(int scanId) {
    	// Sorting happens in place on the cached list itself, so the stored order changes; entries
    	// appended later land after the sorted ones until the next call sorts again. Returns null
    	// for a scan with no list.
    	ArrayList<DiscoveredRelationship> toBeReturnedRelationshipList = relationshipCache.get(scanId);
        // Sort relationships in their natural order.
        if(toBeReturnedRelationshipList != null) {
            Collections.sort(toBeReturnedRelationshipList);
        }
        return toBeReturnedRelationshipList;
    }

    public synchronized void removeRelationshipCacheByScanId(int scanId) {
        ArrayList<DiscoveredRelationship> relationshipListForScanId = relationshipCache.get(scanId);
        if (relationshipListForScanId != null) {
            relationshipCache.remove(scanId);
        }
    }

    /**
     * Collects the ids of the system and repository datasources into the static ignore set; a path
     * that resolves to no resource adds nothing.
     */
    private void populateIgnoreDatasourceList(){
        // Use a read only connection, since nothing is written here.
        final RepositoryManager rm = RepositoryManager.Provider.getInstance();
        final RepositoryConnection repoConn = rm.getReadOnlyConnection();

        try{
            Resource r = repoConn.getResource(NamespaceConstants.PATH_SYSTEM_DATASOURCE, (short) 8);
            if(null != r) {
                ignoreDatasourceList.add(r.getId());
            }

            // Add the repository datasource to ignore as well, so that by default
            // we don't find tables that are inside the repository itself
            r = repoConn.getResource(NamespaceConstants.PATH_REPOSITORY_DATASOURCE, (short) 8);
            if(null != r) {
                ignoreDatasourceList.add(r.getId());
            }
        }finally{
            if (null != repoConn){ repoConn.close(true); }
            // Set in finally, so a failed lookup still marks the set as populated; it is then
            // never retried and keeps only the ids added before the failure.
            ignoreDatasourceListIsSet = true;
        }
    }

    public synchronized void clearCache() {
	}

    private void findTables(Metadata metadata, HashSet<Table> tableSet) {
        DiscoveryTableIterator discoveryTableIterator = new DiscoveryTableIterator(metadata);
        while (discoveryTableIterator.hasNext()) {
            tableSet.add((Table) metadata);
            discoveryTableIterator.next();
        }

    }

    /**
     * Shuts down the relationship manager.
     */
    public void shutdown() {
    	// After this, commits no longer reach the listener; a later initialize call would create
    	// fresh maps and register a new listener.
    	isShutdown = true;
        clearCache();
        final RepositoryManager rm = RepositoryManager.Provider.getInstance();
        rm.getRepository().unregisterChangeListener(changeListener);
    }

    /**
     * Creates a foreign-key relationship for each foreign key of every table whose event code
     * equals descriptor. Events and ids are parallel arrays, so events[i] describes ids[i].
     * readConn supplies table and column metadata, and writeConn creates the relationship objects.
     */
    private void createRelationships(short events[], short descriptor, int ids[], RepositoryConnection readConn, RepositoryConnection writeConn) {
        //initialize the ignore datasource list if it has not been initialized
        if(!ignoreDatasourceListIsSet){
            populateIgnoreDatasourceList();
        }
        for (int i = 0; i < events.length; ++i) {
            if (events[i] != descriptor)
                continue;
            Table opt = (Table) readConn.getResource(ids[i]);

            //do not process tables from datasources in the ignore datasource list.
            if (ignoreDatasourceList.contains(opt.getDatasourceId())) {
                // Tables of ignored datasources produce no relationships at all, even when their
                // keys reference tables in other datasources.
                continue;
            }

            Iterator<String> j = opt.getForeignKeyNames();
            while (j.hasNext()) {
                String fkName = j.next();
                ForeignKey fk = opt.getForeignKey(fkName);
                // Keys lacking either column set are skipped, since both sides are needed to fill
                // in the relationship.
                if (null == fk.getPrimaryColumnSet() || null == fk.getForeignColumnSet()) {
                    continue;
                }
                Relationship relationship = writeConn.createRelationship();
                relationship.setRelationshipType(RelationshipType.FOREIGN_KEY);
                // expected relationship status of a foreign key is "VALID"
                relationship.setRelationshipStatus(RelationshipStatus.VALID);
                //expected cardinality of a foreign key is "UNKNOWN"
                relationship.setRelationshipCardinality(RelationshipCardinality.UNKNOWN);
                // Multi-column keys are rebuilt as column sets with table and column names filled
                // in and columns put in a canonical order; single-column keys reuse the key's own
                // column sets.
                if (fk.getPrimaryColumnSet().getNumElements() > 1) {
                    // number of columns in from and to sets should be same for multi
                    // column relationships
                    ColumnSet fromColumnSet;
                    ColumnSet toColumnSet;
                    // The side with the smaller subtype becomes the from side, the same rule the
                    // single-column branch uses, so a key's direction does not depend on which
                    // side holds the primary key.
                    if (fk.getPrimaryColumnSet().getSubType() < fk.getForeignColumnSet().getSubType()) {
                    	fromColumnSet = ColumnMatcher.createColumnSet(fk.getPrimaryColumnSet());
                    	toColumnSet = ColumnMatcher.createColumnSet(fk.getForeignColumnSet());
                    } else {
                    	fromColumnSet = ColumnMatcher.createColumnSet(fk.getForeignColumnSet());
                    	toColumnSet = ColumnMatcher.createColumnSet(fk.getPrimaryColumnSet());
                    }

                    Table fromTable = (Table) readConn.getResource(fromColumnSet.tableId);
                    Table toTable = (Table) readConn.getResource(toColumnSet.tableId);
                    fromColumnSet.tableName = fromTable.getName();
                    toColumnSet.tableName = toTable.getName();

                    // Both sides are indexed with the from set's length, relying on the two sets
                    // having the same number of columns.
                    int numColumns = fromColumnSet.columnIds.length;
                    String[] fromColumnNames = new String[numColumns];
                    String[] toColumnNames = new String[numColumns];
                    for (int n = 0; n < numColumns; n++) {
                    	fromColumnNames[n] = fromTable.getColumnById(fromColumnSet.columnIds[n]).getName();
                    	toColumnNames[n] = toTable.getColumnById(toColumnSet.columnIds[n]).getName();
                    }
                    fromColumnSet.columnNames = fromColumnNames;
                    toColumnSet.columnNames = toColumnNames;

                    int columnIds[] = new int[numColumns];
                    System.arraycopy(fromColumnSet.columnIds, 0, columnIds, 0, numColumns);
                    // sort column ids
                    Map<Integer, Integer> sortedMap = new TreeMap<Integer, Integer>();
                    // Maps each from column id to its position; iterating the TreeMap values then
                    // yields positions in ascending id order. From ids [30, 10, 20] with to ids
                    // [7, 8, 9] give values 1, 2, 0, so from becomes [10, 20, 30] and to becomes
                    // [8, 9, 7], keeping each pair aligned.
                    for (int k = 0; k < columnIds.length; k++) {
                        sortedMap.put(columnIds[k], k);
                    }

                    int[] columnIdOrder = new int[numColumns];
                    String[] columnNameOrder = new String[numColumns];
                    int[] toColumnIdOrder = new int[numColumns];
                    String[] toColumnNameOrder = new String[numColumns];
                    int j1 = 0;
                    for (Integer value : sortedMap.values()) {
                    	columnIdOrder[j1] = fromColumnSet.columnIds[value];
                    	columnNameOrder[j1] = fromColumnSet.columnNames[value];
                    	toColumnIdOrder[j1] = toColumnSet.columnIds[value];
                    	toColumnNameOrder[j1] = toColumnSet.columnNames[value];
                        j1++;
                    }

                    // The reordered arrays replace the originals before conversion, so the stored
                    // from column set always lists its ids in ascending order.
                    fromColumnSet.columnIds = columnIdOrder;
                    fromColumnSet.columnNames = columnNameOrder;
                    toColumnSet.columnIds = toColumnIdOrder;
                    toColumnSet.columnNames = toColumnNameOrder;
                    relationship.setFromColumns(ColumnMatcher.createColumnSetType(readConn, fromColumnSet));
                    relationship.setToColumns(ColumnMatcher.createColumnSetType(readConn, toColumnSet));
                } else {
                    // From and To tables,should be set in the relationship
                    if (fk.getPrimaryColumnSet().getSubType() < fk.getForeignColumnSet().getSubType()) {
                        relationship.setFromColumns(fk.getPrimaryColumnSet());
                        relationship.setToColumns(fk.getForeignColumnSet());
                    } else {
                    	relationship.setFromColumns(fk.getForeignColumnSet());
                    	relationship.setToColumns(fk.getPrimaryColumnSet());
                    }
                }

                // expected score for foreign keys is 1.0
                relationship.setScore(1.0f);

                // Dependencies on the namespaces of both column sets are attached only when both
                // sides were set.
                if (relationship.getFromColumns() != null && relationship.getToColumns() != null) {
                    // add dependency
                    Dependency[] deps = { new Dependency((short) 2, new Path(relationship
                            .getFromColumns().getNamespace())),
                            new Dependency((short) 2, new Path(relationship.getToColumns()
                                    .getNamespace())) };
                    List<Dependency> deplist = Arrays.asList(deps);
                    relationship.setDependencies(deplist);
                }
            }
        }
    }

    /**
     * Deletes the foreign-key relationships found between each matching table and the tables its
     * keys reference; null entries in the returned list are skipped.
     */
    private void deleteRelationships(short events[], short descriptor, int ids[], RepositoryConnection readConn, RepositoryConnection writeConn) {
        List<Relationship> relationships = getReadWriteRelationships(events, descriptor, ids, readConn, writeConn);

        for (Relationship relationship : relationships) {
            if (relationship != null) {
                relationship.delete();
            }
        }

    }

    /**
     * Reads each matching table through readConn, which for deletes is the pre-change view, so the
     * keys come from the table as it was before the change. Each referenced primary-key table id
     * is paired with the table's own id; missing tables and keys without a primary-key table add
     * no pair.
     */
    private List<Relationship> getReadWriteRelationships(short events[], int descriptor, int ids[], RepositoryConnection readConn, RepositoryConnection writeConn) {
        List<IdPair> tableIdPairs = new ArrayList<IdPair>();
        for (int i = 0; i < events.length; ++i) {
            if (events[i] != descriptor)
                continue;
            Table incomingParent = (Table) readConn.getResource(ids[i]);
            if (null != incomingParent) {
                Iterator<String> j = incomingParent.getForeignKeyNames();
                while (j.hasNext()) {
                    String fkName = j.next();
                    ForeignKey fk = incomingParent.getForeignKey(fkName);
                    if (fk.getPrimaryKeyTable() != null) {
                        tableIdPairs.add(new IdPair(fk.getPrimaryKeyTable().getId(), incomingParent.getId()));
                    }
                }
            }
        }

        // get the foreign key relationships between the collected table pairs
        RelationshipCriteria relationshipFilter = new RelationshipCriteria();
        relationshipFilter.setRelationshipTypes(new RelationshipType[] { RelationshipType.FOREIGN_KEY });

        // The lookup runs on writeConn and the criteria limit it to the foreign-key type, so
        // relationships of other types between the same tables are not collected for deletion.
        return writeConn.getRelationshipsBetweenTables(tableIdPairs, relationshipFilter);
    }

    /**
     * This is the repository listener that we use to keep abreast of all changes.
     */
    private class RelationshipChangeListener implements RepositoryChangeListener {

        /**
         * Runs the handler synchronously on the thread delivering the event rather than scheduling
         * it, so all relationship changes happen within this pre-commit callback.
         */
        @Override
        public void changeEvent(short[] events, int[] ids, RepositoryConnection before, RepositoryConnection after,
                AttributeList configAttributes) {
            // Skip changes made through 'bypass' connections.
            if (after.bypassClusterCheck()) {
                return;
            }

            // The constructor takes the post-change connection before the pre-change one, the
            // reverse of this method's parameter order.
            Runnable handler = new RepositoryChangeEventHandler(events, ids, after, before);
            handler.run();
        }
    }

    /**
     * Holds one batch's event and id arrays and both connections as passed in, and applies the
     * create and delete passes in a fixed order.
     */
    private class RepositoryChangeEventHandler implements Runnable {

        private final short[] events;
        private final int[] ids;
        private final RepositoryConnection after;
        private final RepositoryConnection before;

        public RepositoryChangeEventHandler(short[] events, int[] ids, RepositoryConnection after,
                RepositoryConnection before) {
            super();
            this.events = events;
            this.ids = ids;
            this.after = after;
            this.before = before;
        }

        @Override
        public void run() {
            // The post-change connection serves as the write connection for every step, including
            // deletes whose keys are read from the pre-change view.
            RepositoryConnection writeConn = after;

            // Updated tables are handled by a delete that reads the old keys and then a create
            // that reads the new ones. Relationships for keys that changed are therefore replaced,
            // not left alongside the new ones.
            try {
                // do all adds first to avoid deleting new ones
                createRelationships(events, (short) 1, ids, after, writeConn);

                // then do deletes
                deleteRelationships(events, (short) 4, ids, before, writeConn);
                // remove the relationships of updated tables
                deleteRelationships(events, (short) 2, ids, before, writeConn);
                // recreate the relationships of updated tables
                createRelationships(events, (short) 2, ids, after, writeConn);
               
            } catch (Exception e) {
                // The exception is logged with its message and not rethrown, so a failure skips
                // the remaining steps for this batch without reaching the caller of changeEvent.
                logger.log(e, "discovery", 5900030, new Object[] { e
                        .getMessage() });
            }
        }
    }
}
