package com.telrator.cdms.datasource.dataship;

import com.telrator.data.TableCursor;

/**
 * Defines the interface for components that
 * transfer (and perform the processing for)
 * RELATIONAL data from source to target.
 */

public interface DataTransfer extends TransferTask {

    /**
     * Returns link decoration string applicable to the
     * DataSource that is target of this data shipping.
     *
     * @return  link decoration string applicable to the DataSource that is target of this data shipping.
     */
    String getLinkDecoration();

    /**
     * Indicates the target of the data flow that will be
     * generated from this job. The target may be used (for example) to
     * make a determination as to what kind of transfer job gets done.
     *
     * @param location The name of the data source to which data must
     *                 be shipped.
     */
    void shipTo(String location);

    /*
     * Ships the data read from the supplied cursor.
     */
    void shipTo(TableCursor consumer);
}
