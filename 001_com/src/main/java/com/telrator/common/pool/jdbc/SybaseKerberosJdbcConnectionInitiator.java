/*
 * Connects through the Sybase driver with Kerberos. performKerberosLogin prepares the Subject and
 * removes user and password. The connect then runs as that Subject with this object as the action.
 * run() asks the driver for a Kerberos session, with the service principal taken from the spn key,
 * and connects to the url field.
 */
package com.telrator.common.pool.jdbc;

import com.telrator.common.logging.Logger;

import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * Initiates Kerberos-authenticated connections through the Sybase driver.
 */
public class SybaseKerberosJdbcConnectionInitiator extends AbstractJdbcConnectionInitiator implements PrivilegedExceptionAction<Connection> {

    private static final Logger logger = Logger.getLogger(SybaseKerberosJdbcConnectionInitiator.class.getName());;

    public SybaseKerberosJdbcConnectionInitiator(Driver driver, String url, Properties dsProperties, Properties properties, Subject subject) {
        super(driver, url, dsProperties, properties, subject);
    }

    @Override
    public Connection initiateConnection() throws Exception {
        performKerberosLogin();
        return this.createConnection(this);
    }
    
    @Override
    public Connection run() throws Exception {
        // Use connection as it is
        return createKerberosConnection();
    }

    private Connection createKerberosConnection() throws Exception {
        Connection tmpConn = null;
        // A missing spn makes Properties.put throw a NullPointerException before any connect;
        // driver failures are logged at info and rethrown.
        properties.setProperty("REQUEST_KERBEROS_SESSION", "true");
        properties.put("SERVICE_PRINCIPAL_NAME", properties.get("spn"));

        logger.debug("Creating a connection with kerberos credentials..");
        try {
            tmpConn = driver.connect(url, properties);
        } catch(Exception ex) {
            logger.info("Received an exception while creating a connection with kerberos credentials. ", ex);
            throw ex;
        }
        return tmpConn;
    }
}
