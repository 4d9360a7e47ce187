package com.telrator.cdms.datasource;

/**
 * Notified when a data source is created.
 */
public interface DataSourceManagerListenerHack {
    
    /**
     * Receives the id of the data source just created.
     */
    void hackDataSourceCreatedHack( int dataSourceId );
}
