/*
 * Fallback initiator used when no vendor-specific one applies: it calls driver.connect with the
 * url and driver properties, with no Subject and no locking.
 */
package com.telrator.common.pool.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

/**
 * Initiates a JDBC Connection directly through the driver.
 */
public class GenericJdbcConnectionInitiator extends AbstractJdbcConnectionInitiator {

    protected GenericJdbcConnectionInitiator(Driver driver, String url, Properties dsProps, Properties properties) {
        super(driver, url, dsProps, properties);
    }

    @Override
    public Connection initiateConnection() throws Exception {
        return this.createConnection();
    }
}
