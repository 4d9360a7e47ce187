package com.telrator.cdms.datasource.dataship;

/**
 * Defines an interface for data shipping components
 * that extract data from a data source.
 *
 */
public interface DataExportHandler extends CisProxyTransferTask {

    public TransferTask.DataTypeSystem getExportedDataTypeSystem();
    /**
     * When true, export() reads no rows and queues nothing downstream.
     */
    public boolean dumpsToFile();
    public void setDumpFile(String filename);
}
