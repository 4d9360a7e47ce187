/*
 * Connects through the Oracle driver with Kerberos. For thin-driver URLs, it chooses one of three
 * ways from the data-source user, password and ticketCache values and the pass-through flag. With
 * no credentials at all, it relies on the driver's own Kerberos setup with mutual authentication.
 * With a ticket cache file, it hands the file to the driver. Any other credentials go through
 * performKerberosLogin and a connect run as the Subject. Other URLs connect directly with only the
 * Kerberos authentication service set.
 */
package com.telrator.common.pool.jdbc;

import com.telrator.common.StringUtil;
import com.telrator.common.logging.Logger;

import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * Initiates Kerberos-authenticated connections through the Oracle driver.
 */
public class OracleKerberosJdbcConnectionInitiator extends AbstractJdbcConnectionInitiator implements PrivilegedExceptionAction<Connection> {

    private static final Logger logger = Logger.getLogger(OracleKerberosJdbcConnectionInitiator.class.getName());;
    private static final String THIN_DRIVER_URLTEXT= "jdbc:oracle:thin";

    public OracleKerberosJdbcConnectionInitiator(Driver driver, String url, Properties dsProps, Properties properties, Subject subject) {
        super(driver, url, dsProps, properties, subject);
    }


    /**
     * Initiate JDBC Connection with specific properties, such as Ticket Cache.
     */
    @Override
    public Connection initiateConnection() throws Exception {
        //client based 3rd party or backend auth
        if (url.startsWith(THIN_DRIVER_URLTEXT)) {
            String ticketCacheFileName = dsProperties.getProperty("ticketCache");
            String user = dsProperties.getProperty("user");
            String password = dsProperties.getProperty("password");
            String isPassThrough = properties.getProperty("isPassThrough");
            boolean ispt = isPassThrough != null ? Boolean.parseBoolean(isPassThrough) : false;

            // All four must be empty or off for this branch; for example, a set user with a blank
            // password still goes to the login branch, where performKerberosLogin checks the
            // driver properties.
            if (StringUtil.isBlank(user) && StringUtil.isBlank(password) && StringUtil.isBlank(ticketCacheFileName) && ! ispt) {
                // this can be kerberos based authentication or SSO based.
                // Not much we can do here.
                properties.setProperty("oracle.net.kerberos5_mutual_authentication", "true");
            } else {
                // We have some credential information, go authenticate through kerberos.
                if (StringUtil.isBlank(ticketCacheFileName)) {
                    // With no cache file, the Subject must carry the ticket, so login comes first
                    // and the connect runs as the Subject; this return skips the removals below,
                    // which performKerberosLogin has already done.
                    performKerberosLogin();
                    return this.createConnection(this);
                } else {
                    // use the given kerberos cache file
                    properties.setProperty("oracle.net.kerberos5_mutual_authentication", "true");
                    // The cache file takes priority over user and password, which are removed
                    // below and never used to log in.
                    properties.setProperty("oracle.net.kerberos5_cc_name", ticketCacheFileName);
                }
            }
        }
        // On these direct paths, the driver receives no user or password.
        properties.remove("user");
        properties.remove("password");
        return createKerberosConnection();
    }

    @Override
    public Connection run() throws Exception {
        // Use connection as it is
        return createKerberosConnection();
    }

    private Connection createKerberosConnection() throws Exception {
        Connection conn  = null;
        // Set on every call, after any login, so both the direct and the privileged paths request
        // Kerberos 5; the connect uses the data-source url key.
        properties.setProperty("oracle.net.authentication_services","(KERBEROS5)");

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
