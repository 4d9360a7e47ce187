package com.lanlelix.discovery.relationship;

/**
 * Interface RelationshipScannerPlugin -- plugin called during a relationship scan.
 */
public interface RelationshipScannerPlugin {

    /**
     * This is the outcome passed to endRelationshipScan: SUCCESS, CANCELLED or FAILED.
     */
    public enum State {
        /**
         * These values are the only states a plugin can receive at the end of a scan.
         */
        SUCCESS, CANCELLED, FAILED
    }

    /**
     * startRelationshipScan -- called at the beginning of the scan.
     * 
     * @param scanId
     */
    public void startRelationshipScan(int scanId);

    /**
     * compareColumns - compare two column sets
     * 
     * @param ColumnSet1
     * @param ColumnSet2
     */
    public void compareColumns(ColumnSet ColumnSet1, ColumnSet ColumnSet2);

    /**
     * endRelationshipScan -- called at the end of relationship scanning session
     * 
     * @param state
     * @param rowProcessed
     */
    public void endRelationshipScan(State state, long rowProcessed);

    /**
     * getTimeRemaining -- for a given number of pairs, return the estimate of
     * time needed.
     * 
     * @param numOfPairs
     * @return number of milliseconds remaining for the operation to finish.
     */
    public long timeRemainingMillis(long numOfPairs);

    /**
     * cancel -- cancel the scan
     */
    public void cancel();

}
