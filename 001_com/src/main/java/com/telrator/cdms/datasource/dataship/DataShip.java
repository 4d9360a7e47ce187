package com.telrator.cdms.datasource.dataship;

/**
 * Defines an interface that describes how appropriate a data source is as DataShipping
 * source/target.
 */
public interface DataShip {

    /**
     * Returns <code>true</code> if this data source can be target for data shipping.
     *
     * @return  <code>true</code> if this data source can be target for data shipping.
     */
    boolean isDataShipTarget();

    /**
     * Returns data ship threshold for this data source, minimum amount on rows to consider
     * using data shipping, maximum amount of rows to consider using data shipping.
     *
     * @return  minimum amount on rows to consider using data shipping, maximum amount of rows to consider using data shipping
     */
    com.telrator.cdms.datasource.dataship.limitations.DataShipThreshold getThreshold();

    /**
     * Returns the path to default location for storing temporary tables.
     * This is used by both source and target.
     *
     * @return  the path to default location for storing temporary tables.
     */
    String getTempTableContainerPath();
}
