/*
 * Adds to Adapter a setter for one property and access to the JDBC Driver instance that the
 * validator loads and checks.
 */
package com.telrator.cdms.datasource.util.driver;

import com.telrator.cdms.datasource.DataSourceException;

import java.sql.Driver;

/**
 * Interface to represent a JDBC Adapter
 */
public interface JdbcAdapter extends Adapter {
    @Override
    String getSystemDriverLoadPath();

    void setAdapterProperty(AdapterProperty ap);

    Driver getJdbcDriver() throws DataSourceException;
}
