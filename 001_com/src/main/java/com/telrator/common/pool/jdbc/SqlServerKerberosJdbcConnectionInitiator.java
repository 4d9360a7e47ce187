/*
 * Connects through the SQL Server driver with Kerberos. performKerberosLogin first fills or checks
 * the Subject and strips user and password. The connect then runs inside Subject.doAs with this
 * object as the action. run() switches the driver to integrated security with the Java Kerberos
 * scheme, connects to the data-source url key, and logs and rethrows any failure.
 */
package com.telrator.common.pool.jdbc;

import com.telrator.common.logging.Logger;

import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * Initiates Kerberos-authenticated connections through the SQL Server driver.
 */
public class SqlServerKerberosJdbcConnectionInitiator extends AbstractJdbcConnectionInitiator implements PrivilegedExceptionAction<Connection> {

    private static final Logger logger = Logger.getLogger(SqlServerKerberosJdbcConnectionInitiator.class.getName());;

    public SqlServerKerberosJdbcConnectionInitiator(Driver driver, String url, Properties dsProps, Properties properties, Subject subject) {
        super(driver, url, dsProps, properties, subject);
    }

    @Override
    public Connection initiateConnection() throws Exception {
        // Must come before the privileged connect, because the action runs as the Subject this
        // login prepares.
        performKerberosLogin();
        // use the privileged action
        return this.createConnection(this);
    }

    @Override
    public Connection run() throws Exception {
        // Use connection as it is
        return createKerberosConnection();
    }

    private Connection createKerberosConnection() throws Exception {
        Connection conn  = null;
        // Added on every run, replacing any values with the same names that came from the caller.
        properties.put("integratedSecurity",  "true");
        properties.put("authenticationScheme", "JavaKerberos");
        logger.debug("Creating a connection with kerberos credentials..");
        try {
            conn = driver.connect(dsProperties.getProperty("url"), properties);
        } catch(Exception ex) {
            logger.warn("Received an exception while creating a connection with kerberos credentials. ", ex);
            throw ex;
        }
        return conn;
    }
}
