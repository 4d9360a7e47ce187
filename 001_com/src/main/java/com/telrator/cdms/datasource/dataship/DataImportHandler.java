package com.telrator.cdms.datasource.dataship;

/**
 * Make a call to a data source to load data from a data pipe.  A data pipe can be
 * an external source pipe, such as an Oracle pipe, or a CIS pipe, and so forth.
 */

public interface DataImportHandler extends CisProxyTransferTask {

    public TransferTask.DataTypeSystem getImportDataTypeSystem();
    /**
     * True only for handlers that set themselves up as pipe handlers.
     */
    public boolean canReadFromPipe();

    /*
     * Used to set the pipe name
     */
    void setPipeName(final String pipeName);
    public void setInSeparateTxn(boolean inSeparateTxn);

}
