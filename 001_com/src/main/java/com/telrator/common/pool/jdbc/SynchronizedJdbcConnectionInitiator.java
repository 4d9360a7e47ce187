/*
 * Connects while holding the Driver object's monitor, so connections made through this class on
 * the same driver instance run one at a time. The factory uses it for drivers under com.informix.
 */
package com.telrator.common.pool.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

/**
 * Initiates a JDBC Connection while holding the driver's lock.
 */
public class SynchronizedJdbcConnectionInitiator extends AbstractJdbcConnectionInitiator {

    public SynchronizedJdbcConnectionInitiator(Driver driver, String url, Properties dsProperties, Properties properties) {
        super(driver, url, dsProperties, properties);
    }

    @Override
    public Connection initiateConnection() throws Exception {
        synchronized (driver) {
            return this.createConnection();
        }
    }
}
