package com.telrator.cdms.datasource.dataship;

/**
 * Defines the thresholds at which data shipping
 * should be used when transferring data from a source to a target.
 */
public interface DataShipThreshold {

    /**
     * Row counts bounding when data shipping is considered.
     */
    long getLowerBound();
    long getUpperBound();
}
