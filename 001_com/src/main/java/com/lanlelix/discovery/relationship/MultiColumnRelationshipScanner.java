/*
 * Splits the multi-column pairs of one scan into up to ten chunks and schedules a
 * MultiColumnKeyScanner child task for each, doing no scoring itself. run takes the pairs from the
 * relationship manager for the scan id, or failing that deserializes them from a file in the
 * scan's folder under the index directory. It then sizes the chunks by pair count and commits the
 * children through one task context. It also owns the static scan rate that the child scanners
 * feed and read for their time estimates.
 */
package com.lanlelix.discovery.relationship;

import com.telrator.common.task.TaskStatus;
import com.telrator.server.task.AbstractTask;
import com.telrator.server.task.TaskContext;
import com.telrator.server.task.TaskManager;
import com.lanlelix.discovery.DiscoveryManager;
import com.lanlelix.discovery.ex.DiscoveryRuntimeException;
import com.lanlelix.discovery.index.IndexManager;
import com.lanlelix.discovery.util.ScanRate;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The <code>MultiColumnRelationshipScanner</code> type/class is used to check and generate multiple relationships among multi-columns.
 */

public class MultiColumnRelationshipScanner extends AbstractTask
  {
  
  //--------------------------------------------------------------------------------------------------------------------
  // Operator Section Begins.
  //--------------------------------------------------------------------------------------------------------------------
  
  /**
   * Constructor to create the Task.
   */
  public MultiColumnRelationshipScanner(
   final String    taskName,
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
    super( taskName, resourceIds, fromResourceIds, toResourceIds, objUsedInTask, scanId, chunkNumber, chunkSize, flags );
    // Replaced in run whenever a pool is found for the scan id or read from file.
    multiColumnKeyRelationshipScanList = (ColumnSetPair[]) objUsedInTask;
    }
  
  
  //--------------------------------------------------------------------------------------------------------------------
  // Operator Section Ends.
  //--------------------------------------------------------------------------------------------------------------------
  
  //--------------------------------------------------------------------------------------------------------------------
  // Public API Section Begins.
  //--------------------------------------------------------------------------------------------------------------------
  /**
   * Splits the multi-column pairs of the scan into chunks and schedules one child scanner task per chunk.
   */
  public void run()
    {
    final IndexManager               indexManager = DiscoveryManager.Provider.getInstance().getIndexManager();
    final RelationshipManager relationshipManager = DiscoveryManager.Provider.getInstance().getRelationshipManager();
    
    // The in-memory pool from the relationship manager is preferred; the file is read only when
    // none is held for this scan id.
    multiColumnKeyRelationshipScanList = relationshipManager.getMultiColumnRelationshipScanningPoolForScanId( scanId );
    if ( multiColumnKeyRelationshipScanList == null )
      {
      final File scanInfoDirectory = new File( indexManager.getIndexDirectory(), "scan" + scanId );      
      
      // A missing scan folder is an error, but a missing pool file inside it means there is no
      // multi-column work, and the task just finishes.
      if ( !scanInfoDirectory.exists() )
        {
        throw new DiscoveryRuntimeException( "Scan related files are stored in "+scanInfoDirectory+" , but the folder doesn't exist." );
        }

      try
        {
        final File fileForMultiColumnRelationshipScanner = new File( scanInfoDirectory, "multiColumnKeyRelationshipScanningPool.obj" );
        
        /*
         * If no multiColumnKeyRelationshipScanningPool.obj, there is nothing to do.
         */
        
        if ( !fileForMultiColumnRelationshipScanner.exists() )
          {
          isFinished = true;
          return;
          }
        
        // The inner finally closes the file stream even when readObject fails; read and class
        // errors are rethrown through DiscoveryRuntimeException.
        final FileInputStream fileInput = new FileInputStream( fileForMultiColumnRelationshipScanner );
        try
          {
          final ObjectInputStream input = new ObjectInputStream( fileInput );
          multiColumnKeyRelationshipScanList = (ColumnSetPair[]) input.readObject();
          input.close();
          }
        finally
          {
          fileInput.close();
          }
        }
      catch ( final Exception e )
        {
        DiscoveryRuntimeException.rethrow( e );
        }    
      }
    
    final TaskContext    taskContext = TaskManager.getDiscoveryInstance().createTaskContext();
    
    totalRelationshipsToBeChecked = multiColumnKeyRelationshipScanList.length;
    if ( totalRelationshipsToBeChecked == 0 )
      {
      isFinished = true;
      return;
      }
    
    
    // The chunk count steps with the number of pairs: under 100 gives 1 chunk, under 1000 gives 2,
    // and 1000 or more keeps the default of 10.
    if ( totalRelationshipsToBeChecked < 100 )
      {
      numThreadsToScanRelationships = 1;
      }
    else if ( totalRelationshipsToBeChecked <  1000 )
      {
      numThreadsToScanRelationships = 2;
      }
    
    /*
     * One pool per child task; the last pool also takes the remainder.
     */
    
    final ArrayList<ColumnSetPair>[] scanningPool = new ArrayList[numThreadsToScanRelationships];
    for ( int i = 0; i < numThreadsToScanRelationships; i++ )
      {
      scanningPool[i] = new ArrayList<ColumnSetPair>();
      }
    
    // Integer division gives the base chunk size, e.g. 250 pairs over 2 chunks is 125 each; it is
    // at least 1 because the chunk count never exceeds the pair count.
    final int numRelationshipsInAPool = totalRelationshipsToBeChecked / numThreadsToScanRelationships;
    
    int idx = 0;
    int poolId = 0;
    
    for ( final ColumnSetPair onePair : multiColumnKeyRelationshipScanList )
      {
      scanningPool[poolId].add( onePair );
      idx++;
      
      // Moves to the next pool when one is full, except at the last pool, which keeps filling:
      // 1005 pairs over 10 chunks give nine pools of 100 and a last one of 105.
      if ( idx == numRelationshipsInAPool )
        {
        if ( poolId != numThreadsToScanRelationships - 1 )
          {
          poolId++;
          idx = 0;
          }
        }
      }
    
    // Cancellation is checked only here, before any child is scheduled.
    if ( isCancelled )
      {
      return;
      }
    for ( int i = 0; i < numThreadsToScanRelationships; i++ )
      {
      final StringBuilder displayName = new StringBuilder();
      
      // Names show one-based positions; the last chunk ends at the total so it covers the
      // remainder, e.g. from 901 to 1005.
      displayName.append( "Scan Multicolumn Key Relationships from " + (i * numRelationshipsInAPool  + 1) + " to " );
      
      if ( i == numThreadsToScanRelationships - 1 )
        {
        displayName.append( totalRelationshipsToBeChecked );
        }
      else
        {
        displayName.append( ( i + 1 ) * numRelationshipsInAPool );
        }
      
      final int sizeInOnePool = scanningPool[i].size();
      final ColumnSetPair[] scanningPoolForOneChunk = new ColumnSetPair[sizeInOnePool];
      
      for ( int j = 0; j < sizeInOnePool; j++ )
        {
        scanningPoolForOneChunk[j] = scanningPool[i].get( j );
        }
      
      // Each child gets its own array copy of its pool, chunk number -1, the base chunk size and
      // flags 0.
      taskContext.addChildTaskIfAbsent( this, new MultiColumnKeyScanner(   displayName.toString(), resourceIds, fromResourceIds, toResourceIds, scanningPoolForOneChunk, scanId, -1, numRelationshipsInAPool, 0 ) );      
      }
    
    // All children are scheduled and committed together after being added; this task then marks
    // itself finished without waiting for them.
    taskContext.scheduleAndCommit();
    
    isFinished = true;
    } 
  
  /**
   * Method invoked when this job is completed.
   */
  public void complete( final TaskStatus status )
    {
    }
  
  /**
   * Requests a scan progress update.
   */
  public void scanUpdate()
    {
    needScanUpdate = true;
    }
  
  
  
  /**
   * Method invoked when this job is cancelled.
   */
  public void cancel()
    {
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
    long millis = 0;
    
    // Before run has counted pairs, the estimate uses the scan's pair count from the relationship
    // manager at a quarter millisecond per pair, e.g. 4000 pairs give 1000 ms, or a large fixed
    // value when that count is zero; once pairs are counted it is 100 ms per pair, so 250 pairs
    // give 25000 ms.
    if ( totalRelationshipsToBeChecked == 0 )
      {
      numPairs =  DiscoveryManager.Provider.getInstance().getRelationshipManager().getNumPairsForScanId(scanId);
      if ( numPairs == 0 )
        {
        millis = 1000000000;
        }
      else
        {
        millis += numPairs / 4;
        }
      }
    else
      {
      millis += totalRelationshipsToBeChecked * 100;
      }

      
    return millis;
    }
  
  /**
   * Return the number of top-level rows processed.
   */
  public long rowsProcessed()
    {
    // Always 0; per-pair progress is reported by each MultiColumnKeyScanner child.
    return 0;
  }
  
  //--------------------------------------------------------------------------------------------------------------------
  // Public API Section Ends.
  //--------------------------------------------------------------------------------------------------------------------
  
  //--------------------------------------------------------------------------------------------------------------------
  // Private Section Begins.
  //--------------------------------------------------------------------------------------------------------------------
  private boolean     isCancelled = false;
  private boolean     isFinished = false;
  private boolean     needScanUpdate = false;  
  /**
   * Static and package-visible so every MultiColumnKeyScanner adds its samples to one shared rate
   * and estimates from it.
   */
  static ScanRate globalRelationshipListScanRate = new ScanRate();
  
  private int totalRelationshipsToBeChecked = 0;
  /**
   * Default chunk count, used when there are 1000 or more pairs.
   */
  private int numThreadsToScanRelationships = 10;
  
  private ColumnSetPair[] multiColumnKeyRelationshipScanList;
  
  
  /**
   * Pair count cached by the last timeRemainingMillis call made before run counted the pairs.
   */
  private long numPairs = 0;
  
  }
