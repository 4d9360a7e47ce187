/*
 * Data source contract that adds a readable and writable fromArchiveForWsDs flag.
 */
package com.telrator.cdms.datasource.ws;

import com.telrator.cdms.datasource.DataSource;

public interface IWsDataSource extends DataSource
{
    boolean isFromArchiveForWsDs();
    void setFromArchiveForWsDs(boolean fromArchiveForWsDs);
}
