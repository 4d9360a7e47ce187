/*
 * Scores candidate pairs of multi-column sets as possible discovered relationships and writes the
 * ones that qualify to the repository, working as one child task over a chunk of pairs passed in
 * through the task object. The constructor takes the ColumnSetPair array and reads the weighting
 * settings. run loads existing discovered relationships between the same tables, then walks the
 * pairs in order: it looks up a column index for each side, derives a cardinality and factor
 * scores, and creates or updates a Relationship. Progress goes into the static scan rate on
 * MultiColumnRelationshipScanner, which timeRemainingMillis reads, while cancel and scanUpdate set
 * volatile flags that run checks between pairs.
 */
package com.lanlelix.discovery.relationship;

import com.telrator.common.config.NewConfig;
import com.telrator.common.repository.RelationshipCardinality;
import com.telrator.common.repository.RelationshipCriteria;
import com.telrator.common.repository.RelationshipStatus;
import com.telrator.common.repository.RelationshipType;
import com.telrator.common.task.TaskStatus;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.internal.IdPair;
import com.telrator.server.task.AbstractTask;
import com.lanlelix.discovery.DiscoveryManager;
import com.lanlelix.discovery.ex.DiscoveryColumnSetNotIndexedException;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;
import com.lanlelix.discovery.index.ColumnIndex;
import com.lanlelix.discovery.index.IndexManager;
import com.lanlelix.discovery.index.MemoryToken;
import com.lanlelix.discovery.relationship.factor.KeyFactor;
import com.lanlelix.discovery.relationship.factor.LocalityFactor;
import com.lanlelix.discovery.relationship.factor.NameFactor;
import com.lanlelix.discovery.relationship.factor.NumMatchesFactor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The <code>MultiColumnKeyScanner</code> type/class is used to check and generate relationships among multi-column sets.
 */

public class MultiColumnKeyScanner extends AbstractTask
  {
  
  //--------------------------------------------------------------------------------------------------------------------
  // Operator Section Begins.
  //--------------------------------------------------------------------------------------------------------------------
  
  /**
   * Constructor to create the Task.
   */
  
  public MultiColumnKeyScanner(
   final String    name,
   final List<Integer> resourceIds,
   final List<Integer> fromResourceIds,
   final List<Integer> toResourceIds,
   final Object    objUsedInTask,
   final int scanId, 
   final int chunkNumber, 
   final long chunkSize,
   final int       flags
   )
    {
    super( name, resourceIds, fromResourceIds, toResourceIds, objUsedInTask, scanId, chunkNumber, chunkSize, flags );
    // objUsedInTask must be a ColumnSetPair array; any other type fails here with
    // ClassCastException, and a null fails on the next line when length is read.
    multiColumnKeyRelationshipScanList = (ColumnSetPair[]) objUsedInTask;
    // Fixed denominator for timeRemainingMillis; it counts every pair, including those later
    // skipped for a missing index.
    totalRelationshipsToBeChecked = multiColumnKeyRelationshipScanList.length;
    
    // Weights are read once per task, so configuration changes apply only to scanners constructed
    // afterwards.
    initWeightSetting();
    keyFactorGenerator = new KeyFactor();
    localityFactorGenerator = new LocalityFactor();
    nameFactorGenerator = new NameFactor();
    numMatchesFactorGenerator = new NumMatchesFactor();
    
    }

  /**
   * Init weight setting.
   */
  private void initWeightSetting()
    {
    // The setting is a whole percentage turned into a fraction for isMostlyUnique, e.g. a setting
    // of 95 becomes 0.95.
    final int percent_minimumUniquePercentage = NewConfig.getInteger("/discovery/relationship/uniquePercentageMinimum");
    minimumUniquePercentage = (float) percent_minimumUniquePercentage / 100;

    final int percent_weightForColumnName  = NewConfig.getInteger("/discovery/relationship/weightForColumnName");
    final int percent_weightForIndexKey    = NewConfig.getInteger("/discovery/relationship/weightForIndexKey");
    final int percent_weightForMatchPercentage = NewConfig.getInteger("/discovery/relationship/weightForMatchPercentage");
    final int percent_weightForNumberOfMatches = NewConfig.getInteger( "/discovery/relationship/weightForNumberOfMatches");
    final int percent_weightForSchemaLocality = NewConfig.getInteger("/discovery/relationship/weightForSchemaLocality");
    
    // Each weight is divided by the sum of all five so the weights add up to 1 and the score in
    // run stays a weighted average; settings 40, 30, 10, 10, 10 give a total of 100 and a name
    // weight of 0.4, and settings 4, 3, 1, 1, 1 give the same fractions.
    final int percent_weightTotal = percent_weightForColumnName +
           percent_weightForIndexKey +
           percent_weightForMatchPercentage +
           percent_weightForNumberOfMatches +
           percent_weightForSchemaLocality;
    weightForColumnName  = (float) percent_weightForColumnName /    percent_weightTotal;
    weightForIndexKey    = (float) percent_weightForIndexKey /      percent_weightTotal;
    weightForMatchPercentage = (float) percent_weightForMatchPercentage / percent_weightTotal;
    weightForNumberOfMatches = (float) percent_weightForNumberOfMatches / percent_weightTotal;
    weightForSchemaLocality    = (float) percent_weightForSchemaLocality / percent_weightTotal;
    
    // When the name, index-key, match-count and locality settings are 40, 30, 10 and 10, the two
    // string-type weights take the smaller and larger of the name and match-count weights, so 0.4
    // and 0.1 become a name weight of 0.1 and a match-count weight of 0.4; otherwise they copy
    // those weights unchanged.
    if ( percent_weightForColumnName == 40 &&
         percent_weightForIndexKey == 30 &&
         percent_weightForSchemaLocality == 10 &&
         percent_weightForNumberOfMatches == 10 &&
         percent_weightForSchemaLocality == 10 )
      {
      weightForColumnNameSpeciaCaseBothStrTypes = Math.min( weightForColumnName, weightForNumberOfMatches );
      weightForNumberOfMatchesSpeciaCaseBothStrTypes = Math.max( weightForColumnName, weightForNumberOfMatches );
      }
    else
      {
      weightForColumnNameSpeciaCaseBothStrTypes = weightForColumnName;
      weightForNumberOfMatchesSpeciaCaseBothStrTypes = weightForNumberOfMatches;
      }
    }


  //--------------------------------------------------------------------------------------------------------------------
  // Operator Section Ends.
  //--------------------------------------------------------------------------------------------------------------------
  
  //--------------------------------------------------------------------------------------------------------------------
  // Public API Section Begins.
  //--------------------------------------------------------------------------------------------------------------------
  /**
   * Scans each column-set pair and creates or updates the discovered relationships among multi-columns.
   */
  public void run()
    {
    // The index manager and a read-write connection are obtained once and reused for every pair;
    // the cancel branch, the normal end and the catch block each close the connection.
    final IndexManager                   indexManager = DiscoveryManager.Provider.getInstance().getIndexManager();    
    final RepositoryConnection           repoConn     = RepositoryManager.Provider.getInstance().getReadWriteConnection();
    // Collects the distinct from/to table id pairs so existing relationships for the whole chunk
    // are fetched in one repository call.
    final HashSet<IdPair>                idPairs      = new HashSet<IdPair>();
    
    // Counters are reset at the start of each run; numScannedRelationships is what rowsProcessed
    // reports.
    numScannedRelationships          = 0;
    multiColumnKeyNotIndexedList = new ArrayList<String>();
    
    int fromTableId = 0;
    int toTableId = 0;
    // lastScanUpdate and scanTime mark the count and time of the previous scan-rate sample, so
    // each sample covers only the pairs and milliseconds since then.
    long lastScanUpdate = 0;
    long curTime = System.currentTimeMillis();
    long scanTime = System.currentTimeMillis();
    
    try
      {
      for ( final ColumnSetPair onePair : multiColumnKeyRelationshipScanList )
        {
        fromTableId = onePair.getFromColumnSet().tableId; 
        toTableId = onePair.getToColumnSet().tableId; 
        idPairs.add( new IdPair( fromTableId, toTableId ) );
        }
      
      final HashMap<ColumnSetPair, Relationship> existingRelationshipMap = new HashMap<ColumnSetPair, Relationship>();

      // Only discovered relationships with the three cardinalities this task can store are
      // fetched; MANY_TO_MANY is left out because the save condition below never holds for it.
      final RelationshipCriteria criteria = new RelationshipCriteria();
      criteria.setRelationshipTypes( new RelationshipType [] { RelationshipType.DISCOVERED });
      criteria.setRelationshipCardinalities( new RelationshipCardinality[] { RelationshipCardinality.ONE_TO_ONE,
          RelationshipCardinality.ONE_TO_MANY,
          RelationshipCardinality.MANY_TO_ONE });

      final List<Relationship> existingRelationships = repoConn.getRelationshipsBetweenTables( idPairs, criteria );
      
      for ( final Relationship r : existingRelationships )
        {
        // Keys the map by a ColumnSetPair rebuilt from the stored columns, so the lookup below can
        // find a relationship stored for the same pair and update it instead of creating a new
        // one.
        final ColumnSetPair pair = new ColumnSetPair( ColumnMatcher.createColumnSet(r.getFromColumns()), ColumnMatcher.createColumnSet( r.getToColumns() ) );
        existingRelationshipMap.put(pair,  r);
        }

      for ( final ColumnSetPair oneMultiColPair : multiColumnKeyRelationshipScanList )
        {
        // Cancellation is checked once per pair. Returning here closes the connection with false,
        // and finally still marks the task finished.
        if ( isCancelled )
          {
          repoConn.close( false );
          return;
          }
        
        // Counted before the index checks, so pairs skipped for a missing index still advance
        // progress.
        numScannedRelationships++;
        
        final ColumnIndex fromColumnIndex = indexManager.getColumnIndex( oneMultiColPair.getFromColumnSet() );
        final ColumnIndex toColumnIndex = indexManager.getColumnIndex( oneMultiColPair.getToColumnSet() );
        
          {
          // A missing index on either side skips the pair and records it; once the list holds more
          // than three entries, that is on the fourth missing set, the task aborts at once. If
          // both sides are missing, only the from side is recorded because of the else-if.
          if ( fromColumnIndex == null )
            {
             {
              multiColumnKeyNotIndexedList.add( "MultiColumnNotIndexed:"+oneMultiColPair.getFromColumnSet() );
              }
            if ( multiColumnKeyNotIndexedList.size() > 3 )
              {
              throw new DiscoveryColumnSetNotIndexedException( multiColumnKeyNotIndexedList.toString() );
              }
            }
          else if ( toColumnIndex == null )
            {
             {
              multiColumnKeyNotIndexedList.add( "MultiColumnNotIndexed:"+oneMultiColPair.getToColumnSet() );
              }
            if ( multiColumnKeyNotIndexedList.size() > 3 )
              {
              throw new DiscoveryColumnSetNotIndexedException( multiColumnKeyNotIndexedList.toString() );
              }
            }
          else
            {             
            // A side counts as unique when its index passes isMostlyUnique with the configured
            // fraction; the two flags pick one of four cardinalities below, e.g. a unique from
            // side and a non-unique to side give ONE_TO_MANY.
            final boolean fromColumnSetIsunique = ColumnMatcher.isMostlyUnique( fromColumnIndex, minimumUniquePercentage );
            final boolean toColumnSetIsunique    = ColumnMatcher.isMostlyUnique( toColumnIndex, minimumUniquePercentage );            
            final long numMatches = fromColumnIndex.numMatches( toColumnIndex );
            RelationshipCardinality relationshipCardinality = RelationshipCardinality.UNKNOWN;
    
          if ( fromColumnSetIsunique && toColumnSetIsunique )
            {
            relationshipCardinality = RelationshipCardinality.ONE_TO_ONE;
            }
          else if ( fromColumnSetIsunique && !toColumnSetIsunique )
            {
            relationshipCardinality =     RelationshipCardinality.ONE_TO_MANY;
            }
          else if ( !fromColumnSetIsunique && toColumnSetIsunique )
            {
            relationshipCardinality = RelationshipCardinality.MANY_TO_ONE;
            }
          else
            {
            relationshipCardinality =  RelationshipCardinality.MANY_TO_MANY;
            }


          // Each factor comes from its generator given both indexes, the cardinality and the match
          // count; the weights are copied in so the stored relationship records what its score was
          // built from.
          final ColumnFactors factors = new ColumnFactors();
          factors.numMatches = numMatches;
          factors.keyFactor = keyFactorGenerator.getFactor( fromColumnIndex, toColumnIndex, relationshipCardinality, numMatches );
          factors.nameFactor = nameFactorGenerator.getFactor( fromColumnIndex, toColumnIndex, relationshipCardinality, numMatches );
          // Matches as a share of the smaller distinct-value count: 80 matches between sets with
          // 100 and 200 distinct values gives 0.8.
          factors.matchPercentage = (float) numMatches / Math.min( fromColumnIndex.getNumDistinctWords(), toColumnIndex.getNumDistinctWords() );
          factors.numMatchesFactor = numMatchesFactorGenerator.getFactor( fromColumnIndex, toColumnIndex, relationshipCardinality, numMatches );
          factors.locality = localityFactorGenerator.getFactor( fromColumnIndex, toColumnIndex, relationshipCardinality, numMatches );
          factors.nameFactorWeight = weightForColumnName;
          factors.keyFactorWeight = weightForIndexKey;
          factors.numMatchesFactorWeight = weightForNumberOfMatches;
          factors.matchPercentageWeight = weightForMatchPercentage;
          factors.localityWeight = weightForSchemaLocality;
          
          float score = 0;
          
          // Because the weights sum to 1, the score is a weighted average: with name weight 0.4,
          // key weight 0.3, name factor 1.0, key factor 0.5 and the other factors 0, the score is
          // 0.4 + 0.15 = 0.55.
          score = weightForColumnName * factors.nameFactor +
                     weightForIndexKey * factors.keyFactor +
                     weightForNumberOfMatches * factors.numMatchesFactor +
                     weightForMatchPercentage * factors.matchPercentage +
                     weightForSchemaLocality * factors.locality;
              
            // A relationship is saved only with at least 10 matches and a unique side, so
            // MANY_TO_MANY pairs and pairs with few matches are never written; the score itself
            // does not gate the save.
            if ( factors.numMatches >= 10 && (fromColumnSetIsunique || toColumnSetIsunique) )
              {
              Relationship r = existingRelationshipMap.get( oneMultiColPair );
              // With no stored relationship for this pair, a new one is created and its column
              // sets are converted to repository types through the connection; an existing one
              // keeps its columns.
              if ( r == null )
                {
                r = repoConn.createRelationship();
                r.setFromColumns( ColumnMatcher.createColumnSetType( repoConn, oneMultiColPair.getFromColumnSet() ) );
                r.setToColumns( ColumnMatcher.createColumnSetType( repoConn, oneMultiColPair.getToColumnSet() ) );                
                }
              
              // Every field below is overwritten for new and existing relationships alike, so a
              // rescan resets the status to NOT_REVIEWED and tags the relationship with the
              // current scanId.
              r.setRelationshipType( RelationshipType.DISCOVERED );
              r.setRelationshipStatus( RelationshipStatus.NOT_REVIEWED );
              r.setRelationshipCardinality( relationshipCardinality );
              
              r.setKeyFactor( factors.keyFactor );
              r.setNameFactor( factors.nameFactor );
              r.setMatchPercentageFactor( factors.matchPercentage );
              r.setNumMatchesFactor( factors.numMatchesFactor );
              r.setLocalityFactor( factors.locality );
              
              r.setNumMatches( factors.numMatches );
              
              r.setKeyFactorWeight( factors.keyFactorWeight );
              r.setNameFactorWeight( factors.nameFactorWeight );
              r.setMatchPercentageFactorWeight( factors.matchPercentageWeight );
              r.setLocalityFactorWeight( factors.localityWeight );
              r.setNumMatchesFactorWeight( factors.numMatchesFactorWeight );

              r.setScore( score );
              
              r.setScanId( scanId );
              
              
              }
          
          // A sample requested by scanUpdate is taken on the next pair that reaches this point,
          // and only if progress was made since the last sample; then the flag is cleared. Samples
          // go into the static rate shared with every other multi-column scanner.
          if ( needScanUpdate && numScannedRelationships > lastScanUpdate )
            {
            curTime = System.currentTimeMillis();
            MultiColumnRelationshipScanner.globalRelationshipListScanRate.addScanSample( curTime - scanTime, numScannedRelationships -lastScanUpdate);
            scanTime = curTime;
            lastScanUpdate = numScannedRelationships;
            needScanUpdate = false;
          }
          
          // Memory is reclaimed when the count leaves remainder 3 modulo 100, that is after pairs
          // 3, 103, 203 and so on; a pair skipped for a missing index at that count does not
          // trigger it, since this sits in the indexed branch.
          if ( numScannedRelationships  % 100 == 3 )
            {
            indexManager.reclaimMemory( 10000000, new MemoryToken() );                  
            }
            }
          }
        }
      // On normal completion the connection is closed with true before any not-indexed sets are
      // reported; the exception thrown then reaches the catch, which finds the connection already
      // closed and only rethrows.
      repoConn.close( true );      
      if ( multiColumnKeyNotIndexedList.size() != 0 )
        {
        throw new DiscoveryColumnSetNotIndexedException( multiColumnKeyNotIndexedList.toString() );
        }
      }
    catch ( final Throwable t )
      {
      // Any failure, including the not-indexed exception from inside the loop, closes a still-open
      // connection with false before it is rethrown through DiscoveryRuntimeException.
      if ( !repoConn.isClosed() )
        {
        repoConn.close( false );  
        }
      
      DiscoveryRuntimeException.rethrow( t );
      }
    finally
      {      
      // Set on every exit, including cancel and failure, so timeRemainingMillis then returns 0.
      isFinished = true;                
      }
    } 
  
  /**
   * Method invoked when this job is completed.
   */
  public void complete( final TaskStatus status )
    {
    }
  
  /**
   * Requests that a scan-rate sample be recorded on the next processed pair.
   */
  public void scanUpdate()
    {
    // Only raises the flag; run takes the sample on its next indexed pair and clears it.
    needScanUpdate = true;
    }
  
  /**
   * Method invoked when this job is cancelled.
   */
  public void cancel()
    {
    // Volatile, so run sees the request when it checks before each pair; the pair in progress
    // still finishes first.
    this.isCancelled = true;
    }
  
  /**
   * Return the amount of time remaining in milliseconds.
   */
  public long timeRemainingMillis()
    {  
    if ( isFinished )
      {
      return 0;
      }
    
    // An empty chunk gets a fixed estimate; otherwise the estimate comes from the scan rate shared
    // by all multi-column scanners, given this task's scanned and total counts.
    if ( totalRelationshipsToBeChecked == 0 )
      {
      return 1000000;
      }
    else
      {
      long millis = 0;
      
      millis += MultiColumnRelationshipScanner.globalRelationshipListScanRate.calcRemainingTime( numScannedRelationships, totalRelationshipsToBeChecked );
          
      return millis;
    }
    }
  
  /**
   * Return the number of top-level rows processed.
   */
  public long rowsProcessed()
    {
    // Counts pairs begun in this run, including ones skipped for a missing index.
    return numScannedRelationships;
  }
  
  //--------------------------------------------------------------------------------------------------------------------
  // Public API Section Ends.
  //--------------------------------------------------------------------------------------------------------------------
  
  //--------------------------------------------------------------------------------------------------------------------
  // Private Properties Section Begins.
  //--------------------------------------------------------------------------------------------------------------------

  private volatile boolean    isCancelled = false;
  /**
   * Volatile so writes from cancel, scanUpdate and run are seen by reads on other threads.
   */
  private volatile boolean    isFinished = false;
  private volatile boolean    needScanUpdate = false;
  
  private long        numScannedRelationships;
  private long totalRelationshipsToBeChecked;
  
  /**
   * The chunk of pairs to scan, fixed at construction and walked in order by run.
   */
  private ColumnSetPair[] multiColumnKeyRelationshipScanList;
  /**
   * Labels of column sets without an index, rebuilt each run; more than three aborts the run, and
   * any at all fail it at the end.
   */
  private ArrayList<String> multiColumnKeyNotIndexedList;
  
  /**
   * Fraction derived from a whole-percent setting and passed to isMostlyUnique.
   */
  private float minimumUniquePercentage;
  /**
   * Normalized weights, each the share of its setting in the sum of all five settings.
   */
  private float weightForIndexKey;
  private float weightForNumberOfMatchesSpeciaCaseBothStrTypes;
  private float weightForColumnNameSpeciaCaseBothStrTypes;
  private float weightForNumberOfMatches;
  private float weightForColumnName;
  private float weightForMatchPercentage;
  private float weightForSchemaLocality;
  
  private KeyFactor keyFactorGenerator;
  private LocalityFactor localityFactorGenerator;
  private NameFactor nameFactorGenerator;
  
  private NumMatchesFactor  numMatchesFactorGenerator;

  }
