package com.lanlelix.discovery.relationship;

import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.RelationshipCardinality;
import com.telrator.common.repository.RelationshipCriteria;
import com.telrator.common.repository.RelationshipStatus;
import com.telrator.common.repository.RelationshipType;
import com.telrator.data.RecordDataType;
import com.telrator.data.internal.RecordDataTypeImpl;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.internal.IdPair;
import com.lanlelix.discovery.DiscoveryManager;
import com.lanlelix.discovery.ex.DiscoveryOutOfMemoryException;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;
import com.lanlelix.discovery.index.ColumnIndex;
import com.lanlelix.discovery.index.IndexManager;
import com.lanlelix.discovery.relationship.factor.KeyFactor;
import com.lanlelix.discovery.relationship.factor.LocalityFactor;
import com.lanlelix.discovery.relationship.factor.NameFactor;
import com.lanlelix.discovery.relationship.factor.NumMatchesFactor;
import com.lanlelix.discovery.util.ScanRate;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ColumnMatcher implements RelationshipScannerPlugin {

    private static Logger logger = Logger.getLogger(ColumnMatcher.class);

    /**
     * This is read once when the class loads, so the discovery provider must already be available
     * at that time.
     */
    private static final RelationshipManager relationshipManager = DiscoveryManager.Provider.getInstance().getRelationshipManager();

    // The minimum score (in the range [0..1]) for a column matching that a relationship shall be
    // created for it.
    private float scoreMinimum;

    // If a column set does not have at least this many percent of its values unique, then
    // the column set is not a candidate for a key relationship.
    private static float minimumUniquePercentage;

    private float weightForColumnName;
    private float weightForIndexKey;
    private float weightForMatchPercentage;
    private float weightForNumberOfMatches;
    private float weightForSchemaLocality;
    private float weightForColumnNameSpeciaCaseBothStrTypes;
    private float weightForNumberOfMatchesSpeciaCaseBothStrTypes;

    // If a column set does not have at least MIN_NUM_MATCHES matches, then
    // there cannot be a key relationship.
    private static final long MIN_NUM_MATCHES = 3;

    // Global timing samples of the query, create and commit phases.
    private static ScanRate globalQueryRelationshipsScanRate = new ScanRate();
    private static ScanRate globalCreateRelationshipsScanRate = new ScanRate();
    private static ScanRate globalCommitScanRate = new ScanRate();

    private KeyFactor keyFactorGenerator;
    private LocalityFactor localityFactorGenerator;
    private NameFactor nameFactorGenerator;
    private NumMatchesFactor numMatchesFactorGenerator;

    private List<DiscoveredRelationship> relationshipList = new LinkedList<DiscoveredRelationship>();

    private boolean queriedRelationships;
    private boolean createdRelationships;
    private boolean committedRelationships;
    private volatile boolean isCancelled;

    private int scanId;

    // PUBLIC METHODS:

    @Override
    public void startRelationshipScan(int scanId) {

        // The id is kept so that endRelationshipScan can stamp it on every relationship it writes.
        this.scanId = scanId;

        // Config values are whole percentages. For example, a scoreMinimum of 75 becomes 0.75
        // below.
        int percent_scoreMinimum                    = NewConfig.getInteger("/discovery/relationship/scoreMinimum");
        int percent_minimumUniquePercentage         = NewConfig.getInteger("/discovery/relationship/uniquePercentageMinimum");
        int percent_weightForColumnName             = NewConfig.getInteger("/discovery/relationship/weightForColumnName");
        int percent_weightForIndexKey               = NewConfig.getInteger("/discovery/relationship/weightForIndexKey");
        int percent_weightForMatchPercentage        = NewConfig.getInteger("/discovery/relationship/weightForMatchPercentage");
        int percent_weightForNumberOfMatches        = NewConfig.getInteger("/discovery/relationship/weightForNumberOfMatches");
        int percent_weightForSchemaLocality         = NewConfig.getInteger("/discovery/relationship/weightForSchemaLocality");

        // Convert the percentages to decimals.
        scoreMinimum = ((float)percent_scoreMinimum) / 100;
        // This field is static, so every ColumnMatcher uses the value from the most recently
        // started scan.
        minimumUniquePercentage = ((float)percent_minimumUniquePercentage) / 100;

        // Normalize the weights by their total.
        int percent_weightTotal = percent_weightForColumnName + percent_weightForIndexKey +
                percent_weightForMatchPercentage + percent_weightForNumberOfMatches +
                percent_weightForSchemaLocality;

        weightForColumnName      = ((float)percent_weightForColumnName) / ((float)percent_weightTotal);
        weightForIndexKey        = ((float)percent_weightForIndexKey) / ((float)percent_weightTotal);
        weightForMatchPercentage = ((float)percent_weightForMatchPercentage) / ((float)percent_weightTotal);
        weightForNumberOfMatches = ((float)percent_weightForNumberOfMatches) / ((float)percent_weightTotal);
        weightForSchemaLocality  = ((float)percent_weightForSchemaLocality) / ((float)percent_weightTotal);

        // Check for a special case where both column types are string type.
        if (percent_weightForColumnName == 40 &&
                percent_weightForIndexKey == 30 &&
                percent_weightForSchemaLocality == 10 &&
                percent_weightForNumberOfMatches == 10 &&
                percent_weightForMatchPercentage == 10) {
            // With these weights, string-to-string matches use the lower of the column name and
            // number of matches weights for the column name, and the higher one for the number of matches.
            weightForColumnNameSpeciaCaseBothStrTypes         = Math.min(weightForColumnName, weightForNumberOfMatches);
            weightForNumberOfMatchesSpeciaCaseBothStrTypes    = Math.max(weightForColumnName, weightForNumberOfMatches);
        } else {
            // For any other weights, the special case uses the configured weight values as they are.
            weightForColumnNameSpeciaCaseBothStrTypes      = weightForColumnName;
            weightForNumberOfMatchesSpeciaCaseBothStrTypes = weightForNumberOfMatches;
        }

        keyFactorGenerator = new KeyFactor();
        localityFactorGenerator = new LocalityFactor();
        nameFactorGenerator = new NameFactor();
        numMatchesFactorGenerator = new NumMatchesFactor();
    }

    @Override
    public void compareColumns(ColumnSet fromColumn, ColumnSet toColumn) {

        // Table ids are compared as primitive ints.
        if (fromColumn.tableId == toColumn.tableId)
            return; // don't match columns within the same table
        // Only match the case where the number of matching columns is the same.
        if (fromColumn.columnIds.length != toColumn.columnIds.length)
            return;

        IndexManager indexManager = DiscoveryManager.Provider.getInstance().getIndexManager();

        ColumnIndex fromColumnIndex = indexManager.getColumnIndex(fromColumn);

        if (fromColumnIndex == null)
            return;

        ColumnIndex toColumnIndex = indexManager.getColumnIndex(toColumn);

        if (toColumnIndex == null)
            return;

        boolean specialCaseBothColumnsHaveStrType = false;

        // Check for a string-type special case...
        if (fromColumnIndex.getSingleColumnType() == 267 &&
                toColumnIndex.getSingleColumnType() == 267) {
            specialCaseBothColumnsHaveStrType = true;
        }

        // Count how many values in the from column also exist in the to column.
        long numMatches = fromColumnIndex.numMatches(toColumnIndex);

        // If there are not enough matches then there won't be a relationship.
        if (numMatches < MIN_NUM_MATCHES)
            return;

        RelationshipCardinality relationshipCardinality = RelationshipCardinality.UNKNOWN;

        // Compute the uniqueness of the "from" column.
        boolean fromMostlyUnique = isMostlyUnique(fromColumnIndex, minimumUniquePercentage);

        // Compute the uniqueness of the "to" column.
        boolean toMostlyUnique = isMostlyUnique(toColumnIndex, minimumUniquePercentage);

        // numMatches is at least MIN_NUM_MATCHES at this point, so the cardinality is always
        // derived from the two uniqueness flags. It reads from the "from" side to the "to" side.
        if (numMatches > 0) {

            // Compute the cardinality of the relationship.
            if (fromMostlyUnique && toMostlyUnique) {
                relationshipCardinality = RelationshipCardinality.ONE_TO_ONE;
            } else if (fromMostlyUnique && !toMostlyUnique) {
                relationshipCardinality = RelationshipCardinality.ONE_TO_MANY;
            } else if (!fromMostlyUnique && toMostlyUnique) {
                relationshipCardinality = RelationshipCardinality.MANY_TO_ONE;
            } else {
                relationshipCardinality = RelationshipCardinality.MANY_TO_MANY;
            }
        }

        ColumnFactors factors = new ColumnFactors();

        factors.numMatches = numMatches;

        factors.keyFactor = keyFactorGenerator.getFactor(fromColumnIndex,
                toColumnIndex,
                relationshipCardinality,
                numMatches);

        factors.nameFactor = nameFactorGenerator.getFactor(fromColumnIndex,
                toColumnIndex,
                relationshipCardinality,
                numMatches);

        // Compute the ratio of "matches" to total, for the column with the least unique entries.
        factors.matchPercentage = (float)numMatches / (float)Math.min(fromColumnIndex.getNumDistinctWords(),
                toColumnIndex.getNumDistinctWords());

        factors.numMatchesFactor = numMatchesFactorGenerator.getFactor(fromColumnIndex,
                toColumnIndex,
                relationshipCardinality,
                numMatches);

        factors.locality = localityFactorGenerator.getFactor(fromColumnIndex,
                toColumnIndex,
                relationshipCardinality,
                numMatches);

        // Add up the weighted factors to obtain score (assuming the weights add up to 1).


        float score=0f;

        if (specialCaseBothColumnsHaveStrType == false) {
            score =  weightForColumnName      * factors.nameFactor +
                    weightForIndexKey        * factors.keyFactor +
                    weightForNumberOfMatches * factors.numMatchesFactor +
                    weightForMatchPercentage * factors.matchPercentage +
                    weightForSchemaLocality  * factors.locality;

            // The weights actually used are saved with the factors, so the stored relationship
            // records which weight set produced its score.
            factors.nameFactorWeight = weightForColumnName;
            factors.keyFactorWeight = weightForIndexKey;
            factors.numMatchesFactorWeight = weightForNumberOfMatches;
            factors.matchPercentageWeight = weightForMatchPercentage;
            factors.localityWeight = weightForSchemaLocality;
        } else {

            score =  weightForColumnNameSpeciaCaseBothStrTypes      * factors.nameFactor +
                    weightForIndexKey        * factors.keyFactor +
                    weightForNumberOfMatchesSpeciaCaseBothStrTypes * factors.numMatchesFactor +
                    weightForMatchPercentage * factors.matchPercentage +
                    weightForSchemaLocality  * factors.locality;

            factors.nameFactorWeight = weightForColumnNameSpeciaCaseBothStrTypes;
            factors.keyFactorWeight = weightForIndexKey;
            factors.numMatchesFactorWeight = weightForNumberOfMatchesSpeciaCaseBothStrTypes;
            factors.matchPercentageWeight = weightForMatchPercentage;
            factors.localityWeight = weightForSchemaLocality;

        }

        // The comparison is inclusive. A score exactly equal to the minimum is kept.
        if (score >= scoreMinimum) {
            relationshipList.add(new DiscoveredRelationship(fromColumn,
                    toColumn,
                    factors,
                    relationshipCardinality,
                    score));

        }
    }

    @Override
    public void endRelationshipScan(RelationshipScannerPlugin.State state, long totalPairsScanned) {

        // With nothing found, no repository connection is opened and nothing is committed.
        if (relationshipList.size() == 0) {
            return;
        }

        // Create a set of table ID pairs of all the relationships.

        Set<IdPair> idPairs = new HashSet<IdPair>();

        for (DiscoveredRelationship discoveredRelationship : relationshipList) {
            idPairs.add(new IdPair(discoveredRelationship.getFromColumns().tableId,
                    discoveredRelationship.getToColumns().tableId));
        }

        // Get all existing relationships of the same table pairs in the repository.

        RepositoryManager repoMgr = RepositoryManager.Provider.getInstance();

        RepositoryConnection repoConn = repoMgr.getReadWriteConnection();
        try {
            {
                long scanTime = System.currentTimeMillis();

                // Get the FOREIGN_KEY relationships

                HashMap<ColumnSetPair,Relationship> existingForeignKeyRelationshipMap = new HashMap<ColumnSetPair,Relationship>();

                RelationshipCriteria criteriaForeignKey = new RelationshipCriteria();
                criteriaForeignKey.setRelationshipTypes(new RelationshipType[] { RelationshipType.FOREIGN_KEY });

                List<Relationship> existingForeignKeyRelationships = repoConn.getRelationshipsBetweenTables(idPairs, criteriaForeignKey);

                for (Relationship relationship : existingForeignKeyRelationships) {
                    ColumnSetPair pair = new ColumnSetPair(createColumnSet(relationship.getFromColumns()),
                            createColumnSet(relationship.getToColumns()));
                    // If two stored relationships map to the same column set pair, the later one
                    // replaces the earlier in the map.
                    existingForeignKeyRelationshipMap.put(pair, relationship);
                }

                // Get the DISCOVERED relationships

                HashMap<ColumnSetPair,Relationship> existingRelationshipMap = new HashMap<ColumnSetPair,Relationship>();

                RelationshipCriteria criteria = new RelationshipCriteria();
                criteria.setRelationshipTypes(new RelationshipType[] { RelationshipType.DISCOVERED });

                List<Relationship> existingRelationships = repoConn.getRelationshipsBetweenTables(idPairs, criteria);

                for (Relationship relationship : existingRelationships) {
                    ColumnSetPair pair = new ColumnSetPair(createColumnSet(relationship.getFromColumns()),
                            createColumnSet(relationship.getToColumns()));
                    existingRelationshipMap.put(pair, relationship);
                }


                long curTime = System.currentTimeMillis();
                globalQueryRelationshipsScanRate.addScanSample((curTime - scanTime), 1);
                queriedRelationships = true;

                // A cancel seen here returns before any relationship is created, updated or
                // committed.
                if (isCancelled) {
                    repoConn.close(false);
                    return;
                }

                // For each discovered relationship, compare with the existing relationships of the same
                // table pair and update or create a new relationship in the repository as appropriate.

                scanTime = System.currentTimeMillis();
                long lastScanUpdateRelationship = 0;

                for (DiscoveredRelationship discoveredRelationship : relationshipList) {

                    RecordDataType fromType = createColumnSetType(repoConn, discoveredRelationship.getFromColumns());
                    RecordDataType toType = createColumnSetType(repoConn, discoveredRelationship.getToColumns());

                    if (fromType == null || toType == null) {
                        // A table has since been deleted.
                        continue;
                    }

                    Relationship relationship;

                    // A DISCOVERED relationship is reused only for the same direction. The reverse
                    // pair is looked up only among foreign keys.
                    ColumnSetPair colSetPair = new ColumnSetPair(discoveredRelationship);
                    // Lookups depend on ColumnSetPair equality between column sets rebuilt from
                    // stored record types and those built during the scan. Both must carry the
                    // same table and column ids in the same order.
                    Relationship inForeignKeyRelationship = existingForeignKeyRelationshipMap.get(colSetPair);

                    // An existing foreign key in the same direction only takes the new
                    // cardinality. No DISCOVERED relationship is created or updated for this pair,
                    // and its score is not stored.
                    if (inForeignKeyRelationship != null) {

                        // There is an existing foreign key relationship. Use it instead of the discovered relationship.

                        // Well, at least for the purposes of determining the relationship cardinality.
                        // This does not affect the foreign key status of the relationship.

                        // Set cardinality that was just discovered.
                        inForeignKeyRelationship.setRelationshipCardinality(discoveredRelationship.getRelationshipCardinality());

                        continue; // the rest of this scan result is not needed...

                    } else {
                        // Is there an existing foreign key relationship in the opposite direction?  If so,
                        // then we don't create a relationship for this pair of columns.
                        // Instead: invert the cardinality of the opposite-direction relationship to represent this relationship's "reverse" assessment.

                        inForeignKeyRelationship = existingForeignKeyRelationshipMap.get(new ColumnSetPair(discoveredRelationship.getToColumns(),
                                discoveredRelationship.getFromColumns()));

                        if (inForeignKeyRelationship != null) {
                            // We will update the existing foreign key "reverse" relationship, and discard the discovered relationship for this particular column pair.
                            // In this opposite-direction case, invert the cardinality for the backwards relationship:
                            RelationshipCardinality discoveredRelCardinality = discoveredRelationship.getRelationshipCardinality();
                            // A discovered MANY_TO_ONE from A to B is the same fact as ONE_TO_MANY
                            // from B to A, so the two one-sided kinds are swapped. ONE_TO_ONE,
                            // MANY_TO_MANY and UNKNOWN read the same in either direction and are
                            // copied as they are.
                            if (discoveredRelCardinality == RelationshipCardinality.MANY_TO_ONE)
                                inForeignKeyRelationship.setRelationshipCardinality(RelationshipCardinality.ONE_TO_MANY);
                            else if (discoveredRelCardinality == RelationshipCardinality.ONE_TO_MANY)
                                inForeignKeyRelationship.setRelationshipCardinality(RelationshipCardinality.MANY_TO_ONE);
                            else
                                inForeignKeyRelationship.setRelationshipCardinality(discoveredRelCardinality);

                            continue;
                        }
                    }

                    // The discovered relationship is indeed novel.

                    relationship = existingRelationshipMap.get(colSetPair);

                    if (relationship == null) {

                        // No existing relationship, so create a new one.

                        relationship = repoConn.createRelationship();
                        if (logger.isDebug()) {
                            logger.debug("Create relationship " + relationship.getId() + " " +
                                    discoveredRelationship.getTraceString());
                        }
                    } else if (logger.isDebug()) {
                        logger.debug("Update relationship " + relationship.getId() + " " +
                                discoveredRelationship.getTraceString());
                    }
                    // Every field is overwritten, so an updated relationship reflects only this
                    // scan's assessment apart from its status.
                    relationship.setFromColumns(fromType);
                    relationship.setToColumns(toType);
                    relationship.setRelationshipCardinality(discoveredRelationship.getRelationshipCardinality());
                    relationship.setRelationshipType(RelationshipType.DISCOVERED);

                    // The index is read again here to copy each side's data domain name onto the
                    // stored relationship.
                    IndexManager indexManager = DiscoveryManager.Provider.getInstance().getIndexManager();

                    ColumnIndex fromColumnIndex  = indexManager.getColumnIndex(discoveredRelationship.getFromColumns());
                    String fromColDataDomainName = fromColumnIndex.getDataDomainName();

                    ColumnIndex toColumnIndex    = indexManager.getColumnIndex(discoveredRelationship.getToColumns());
                    String toColDataDomainName   = toColumnIndex.getDataDomainName();

                    relationship.setFromColumnDataDomainName(fromColDataDomainName);
                    relationship.setToColumnDataDomainName(toColDataDomainName);

                    ColumnFactors factors = discoveredRelationship.getFactors();

                    relationship.setKeyFactor(factors.keyFactor);
                    relationship.setNameFactor(factors.nameFactor);
                    relationship.setMatchPercentageFactor(factors.matchPercentage);
                    relationship.setNumMatchesFactor(factors.numMatchesFactor);
                    relationship.setLocalityFactor(factors.locality);

                    relationship.setNumMatches(factors.numMatches);
                    relationship.setKeyFactorWeight(factors.keyFactorWeight);
                    relationship.setNameFactorWeight(factors.nameFactorWeight);
                    relationship.setMatchPercentageFactorWeight(factors.matchPercentageWeight);
                    relationship.setLocalityFactorWeight(factors.localityWeight);
                    relationship.setNumMatchesFactorWeight(factors.numMatchesFactorWeight);

                    relationship.setScore(discoveredRelationship.getScore());

                    // The scan id is stamped on every relationship this scan creates or updates,
                    // including existing ones.
                    relationship.setScanId(scanId);

                    // The status of a relationship is only set here if it is still unknown.
                    if (relationship.getRelationshipStatus() == RelationshipStatus.UNKNOWN) {
                        relationship.setRelationshipStatus(RelationshipStatus.NOT_REVIEWED);
                    }

                    if (isCancelled) {
                        repoConn.close(false);
                        return;
                    }
                }

                // This runs after all per-relationship updates and before the impact test and the
                // commit.
                DiscoveryManager.Provider.getInstance().getRelationshipManager()
                        .addInRelationshipsForMultiColumnKeyComparison(scanId, relationshipList, weightForIndexKey);

                curTime = System.currentTimeMillis();
                globalCreateRelationshipsScanRate.addScanSample((curTime - scanTime), 1);
                createdRelationships = true;

                scanTime = System.currentTimeMillis();

                // Test the impact of the modified resources.
                ImpactApi.testImpactOfDirty(repoConn);

                // Commit the results of this scan to the repository.

                repoConn.close(true);

                curTime = System.currentTimeMillis();
                globalCommitScanRate.addScanSample((curTime - scanTime), 1);
                committedRelationships = true;
            }
        } catch (Throwable t) {
            if (!repoConn.isClosed())
                repoConn.close(false);

            DiscoveryRuntimeException.rethrow(t);
        }

        // Highlights are only built when debug logging is on and the scan succeeded. Running out
        // of memory while building them is logged and does not fail the scan.
        if (logger.isDebug()) {
            if (state == RelationshipScannerPlugin.State.SUCCESS) {
                try {
                    traceRelationshipHighlights();
                } catch (DiscoveryOutOfMemoryException ex) {
                    logger.log(ex);
                }
            }
        }
    }

    @Override
    public long timeRemainingMillis(long remaining) {

        long millis=0;

        // Each unfinished phase adds the time estimated from earlier scans' samples, counted as
        // one unit. Phases already done add nothing. The remaining argument does not affect the
        // result.
        if (!queriedRelationships)
            millis += globalQueryRelationshipsScanRate.calcRemainingTime(0, 1);

        if (!createdRelationships)
            millis += globalCreateRelationshipsScanRate.calcRemainingTime(0, 1);

        if (!committedRelationships)
            millis += globalCommitScanRate.calcRemainingTime(0, 1);

        return millis;
    }

    @Override
    public void cancel() {
        // The flag is checked between relationships in endRelationshipScan. compareColumns does
        // not check it.
        this.isCancelled = true;
    }

    // PRIVATE METHODS:

    private void traceRelationshipHighlights() {

        DiscoveredRelationship[] relationships =
                relationshipList.toArray(new DiscoveredRelationship[relationshipList.size()]);

        // Sorts from highest to lowest score, so the first three entries are the best.
        Arrays.sort(relationships, new Comparator<DiscoveredRelationship>() {
            @Override
            public int compare(DiscoveredRelationship r1, DiscoveredRelationship r2) {
                float score1 = r1.getScore();
                float score2 = r2.getScore();
                if (score1 > score2) {
                    return -1;
                } else if (score1 == score2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        StringBuilder buf = new StringBuilder();

        buf.append("Best 3 relationships:");

        // With fewer than three relationships, only the heading is logged.
        if (relationships.length >= 3) {
            for (int i = 0; i < 3; i++) {
                buf.append("\n" + relationships[i].getTraceString() + ":\n" + showScoreExplanation(relationships[i]));
            }
        }

        logger.debug(buf.toString());
    }

    // STATIC METHODS:

    /**
     * Creates a ColumnSet from a RecordDataType.
     */
    public static ColumnSet createColumnSet(RecordDataType columnSetType) {

        // The subtype carries the table id and each element id carries a column id. This mirrors
        // createColumnSetType, so a stored type converts back to the same ids.
        int tableId           = columnSetType.getSubType();
        int[] columnIds       = new int[columnSetType.getNumElements()];
        String[] columnNames  = new String[columnSetType.getNumElements()];

        for (int i = 0; i < columnSetType.getNumElements(); ++i) {
            columnIds[i]   = columnSetType.getElementId(i);
            columnNames[i] = columnSetType.getElement(i).getName();
        }

        return new ColumnSet(columnSetType.getName(), tableId, columnNames, columnIds);
    }

    /**
     * Creates a RecordDataType describing the columns of a ColumnSet.
     *
     * @return the column set type, or null if the table no longer exists.
     */
    public static RecordDataType createColumnSetType(RepositoryConnection repoConn, ColumnSet columnSet) {

        Table table = (Table)repoConn.getResource(columnSet.tableId);
        if (table == null) {
            // The table has since been deleted.
            if (logger.isDebug()) {
                logger.debug("Table for repository id \"" + columnSet.tableId + "\" no longer exists.");
            }
            return null;
        }

        // The subtype is set to the table id so that createColumnSet can recover it. Elements keep
        // the column order of the ColumnSet.
        RecordDataType columnSetType = new RecordDataTypeImpl(columnSet.tableName, 4097, columnSet.tableId);
        columnSetType.setNamespace(table.getPath().toString()); // set namespace to the full fully qualified table name.
        columnSetType.setSubType(columnSet.tableId); // set subtype to the table Id

        for (int c=0; c< columnSet.columnIds.length; ++c) {
            // Each column's data type is taken from the live table, looked up by its column id.
            columnSetType.addElement(columnSet.columnNames[c], table.getColumnById(columnSet.columnIds[c]).getDataType(), columnSet.columnIds[c]);
        }

        return columnSetType;
    }

    /**
     *  A column of unique values means that the number of unique word hashes is the same or about the same
     *  as the total number of entries.
     *
     * @return true, if the uniquess of the entries is better than a certain threshold percentage.
     */
    public static boolean isMostlyUnique(ColumnIndex column, float minimumUniquePercentage) {
        long numUniqueWords = column.getNumDistinctWords();
        long numEntries     = column.getScannedNumEntries();
        // The threshold is a fraction of all scanned entries, not of distinct values. For example,
        // 0.9 with 1000 entries needs at least 900 distinct values. A column with zero entries
        // counts as mostly unique, because 0 >= 0.
        return (numUniqueWords >= (minimumUniquePercentage * numEntries));
    }

    /**
     * Return a detailed string providing an explanation of the score factors used for scoring
     * potential relationships.
     *
     * @param foundRelationship - A DiscoveredRelationship, whose factors need to be explained.
     *
     * @return String - an explanation of the factors which were used to match data in the index.
     */
    public String showScoreExplanation(DiscoveredRelationship foundRelationship) {

        StringBuilder explanation = new StringBuilder("");

        IndexManager indexManager = DiscoveryManager.Provider.getInstance().getIndexManager();

        ColumnIndex fromColumnIndex = indexManager.getColumnIndex(foundRelationship.getFromColumns());
        ColumnIndex toColumnIndex   = indexManager.getColumnIndex(foundRelationship.getToColumns());

        explanation.append(    "    Score explanation:\n");
        // Weights are shown after normalization, as fractions of 1.
        explanation.append(    "        Total score="+ weightForIndexKey + "*KeyFactor + " +
                weightForColumnName + "*NameFactor + " +
                weightForMatchPercentage + "*MatchPercentageFactor + " +
                weightForSchemaLocality + "*LocalityFactor="+
                foundRelationship.getScore()+"\n");
        explanation.append(    "        relationship cardinality="+ foundRelationship.getRelationshipCardinality()+"\n");
        explanation.append(    "    Factors:\n");

        ColumnFactors factors = foundRelationship.getFactors();
        // Weights are shown as whole percentages. For example, 0.4 prints as "40%".
        explanation.append(    "        KeyWeight="            +new Formatter().format("%2.0f%%", (weightForIndexKey * 100))+", KeyFactor="            + factors.keyFactor + "\n");
        explanation.append(    "        NameWeight="           +new Formatter().format("%2.0f%%", (weightForColumnName * 100))+", NameFactor="           + factors.nameFactor + "\n");
        explanation.append(    "        MatchPercentageWeight="+new Formatter().format("%2.0f%%",(weightForMatchPercentage * 100))+", MatchPercentageFactor="+ factors.matchPercentage + "\n");
        explanation.append(    "        LocalityWeight="       +new Formatter().format("%2.0f%%", (weightForSchemaLocality * 100))+", LocalityFactor="       + factors.locality + "\n");
        explanation.append(    "    Column 1 details:\n");
        explanation.append(    "        Id="+fromColumnIndex.getColumnSetId()+"\n");
        explanation.append(    "        PathName="+fromColumnIndex.getColumnPath()+"\n");
        explanation.append(    "        Cardinality="+fromColumnIndex.getScannedNumEntries()+"\n");
        explanation.append(    "        Unique distinct Count="+fromColumnIndex.getNumDistinctWords()+"\n");
        explanation.append(    "        Unique Matched Values Count="+factors.numMatches+"\n");
        // This uses this column's own distinct count, unlike the score factor, which divides by
        // the smaller of the two counts. For example, 50 matches over 200 distinct values prints
        // 25%.
        explanation.append(    "        Match Percentage="+new Formatter().format("%2.0f%%",(100f * (float)factors.numMatches / (float)fromColumnIndex.getNumDistinctWords()))+"\n");


        explanation.append(    "    Matched Column 2 details:\n");
        explanation.append(    "        Id="+toColumnIndex.getColumnSetId()+"\n");
        explanation.append(    "        PathName="+toColumnIndex.getColumnPath()+"\n");
        explanation.append(    "        Cardinality="+toColumnIndex.getScannedNumEntries()+"\n");
        explanation.append(    "        Unique distinct Count="+toColumnIndex.getNumDistinctWords()+"\n");
        explanation.append(    "        Unique Matched Values Count="+factors.numMatches+"\n");
        // This uses the "to" column's distinct count. For example, 50 matches over 80 distinct
        // values prints 63%.
        explanation.append(    "        Match Percentage="+new Formatter().format("%2.0f%%", (100f * (float)factors.numMatches / (float)toColumnIndex.getNumDistinctWords()))+"\n");

        return explanation.toString();
    }
}
