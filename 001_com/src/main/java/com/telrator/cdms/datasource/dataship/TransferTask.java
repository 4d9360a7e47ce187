/*
 * Declares the contract of a transfer task, which is status, cancel and close, along with enums
 * for task states, concrete task kinds and the two row type systems.
 */
package com.telrator.cdms.datasource.dataship;

public interface TransferTask
{
    public enum StatusType
    {
        OPEN,
        CANCELPENDING,
        NOMOREDATA,
        CLOSEWAIT,
        CLOSED
    }

    public enum ConcreteType
    {
        DataSrcImport,
        DataSrcExport,
        CursorExport,
        BulkImport,
        BulkExport,
        InMemoryBuffer,
        FileBuffer,
        DumpFileBuffer,
    }

    public enum DataTypeSystem
    {
        CISTYPE,
        JDBCTYPE,
    }

    StatusType status();

    void cancel();

    void close();
}
