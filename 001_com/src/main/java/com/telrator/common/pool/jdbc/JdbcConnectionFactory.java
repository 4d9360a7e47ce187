/*
 * Creates pooled JDBC connections. create fills the driver properties from an optional credential,
 * asks GeneralServices for a JdbcConnectionInitiator, connects, runs the connection initializer
 * and applies an optional isolation level. The static block registers ConnectionInitiatorSP as
 * that service's provider when the class is initialised, before any create call. The provider
 * picks an initiator from the driver's class name and the data-source authentication setting. Any
 * failure closes a partly made connection and is reported as PoolableInvalidException.
 */
package com.telrator.common.pool.jdbc;

import com.telrator.cdms.datasource.SimpleCredential;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.PoolableInvalidException;
import com.telrator.common.security.EncryptionManager;
import com.telrator.common.services.GeneralServices;

import java.security.Principal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;

public class JdbcConnectionFactory extends GenericJdbcConnectionFactory {

    private static final Logger log = Logger.getLogger(JdbcConnectionFactory.class);
    /**
     * Captured once at class load, so later changes to the log level do not change whether the
     * provider logs connection properties.
     */
    private static final boolean isDebugEnabled = log.isDebug();

    static {
        // create later looks this provider up by the JdbcConnectionInitiator interface.
        GeneralServices.register(JdbcConnectionInitiator.class, new ConnectionInitiatorSP());
    }

    public JdbcConnectionFactory(String url, String user, String password,
            String driver) throws IllegalArgumentException {
        super(url,user,password,driver);
    }

    public JdbcConnectionFactory(Properties props) throws IllegalArgumentException {
        super(props);
    }

    public JdbcConnectionFactory(Properties props, Class c) throws IllegalArgumentException {
        super(props, c);
    }

    public JdbcConnectionFactory(Properties props, Driver d) throws IllegalArgumentException {
        super(props, d);
    }

    @Override
    public Connection create(Object p) throws PoolableInvalidException {
        Properties driverProps = getJdbcDriverProperties();
        Connection con = null;
        Subject subject = null;
        System.currentTimeMillis();
        try {
            if (p != null) {
                // The pool key must be a SimpleCredential; any other non-null type makes the cast
                // throw, which is reported as PoolableInvalidException.
                SimpleCredential sc = (SimpleCredential) p;
                driverProps.setProperty("user", sc.getLogin());
                // A null password removes any password the driver properties held, so a login-only
                // credential connects without one; a non-null password is decrypted first.
                if (sc.getPassword() != null) {
                    driverProps.setProperty("password",EncryptionManager.decrypt(sc.getPassword()));
                } else {
                    driverProps.remove("password");
                }
                // With a null p, subject stays null, and the Kerberos initiators then fall back to
                // the thread's session or a password login.
                subject = sc.getSubject();
            }
            final String url = props.getProperty("url");

            // The argument order must match the casts in ConnectionInitiatorSP.getInstance:
            // driver, url, data-source properties, driver properties, subject.
            JdbcConnectionInitiator initiator = (JdbcConnectionInitiator) GeneralServices.getService(
                    JdbcConnectionInitiator.class, new Object[]{driver, url, props, driverProps, subject});

            con = initiator.initiateConnection();
            // A driver returns null for a URL it does not accept; turning that into an exception
            // marks the pooled object invalid.
            if (con == null) throw new Exception(INCOMPATIBLE_URL);
            // calling connection initializer
            initializeConnection(con);

            // setting the transaction level
            String property = props.getProperty("transactionIsolationLevel", null);
            if (property != null) {
                Class c = con.getClass();
                // The property names a Connection constant without its prefix. For example,
                // READ_COMMITTED resolves the field TRANSACTION_READ_COMMITTED, which is 2, by
                // reflection. An unknown name throws NoSuchFieldException and fails the whole
                // create.
                int txnLevel = c.getField("TRANSACTION_" + property).getInt(con);
                // The level is left alone if autoDetect is true, if the level is 0
                // (TRANSACTION_NONE), or if it equals the current level, which saves a driver
                // call.
                boolean autoDetect = Boolean.valueOf(props.getProperty("autoDetectTransaction", "false"));
                // A rejected level is only logged, and the connection is still returned with the
                // driver's own setting.
                try {
                    if (!autoDetect && txnLevel != 0 && txnLevel != con.getTransactionIsolation()) {
                        con.setTransactionIsolation(txnLevel);
                    }
                } catch (Exception e) {
                    // Driver does not support the specified transaction level. Use default.
                    log.info("Error when setting transaction isolation level to " + txnLevel, e);
                }
            }

            if (log.isDebug()) {
                // Reads isolation and auto-commit from the connection; a SQLException there fails
                // create and closes the connection.
                logTransactionSettings(con);
            }
            return con;
        } catch (Exception e) {
            try {
                // Closes a connection made before the failure; close errors are ignored so the
                // original cause is the one wrapped.
                if (con != null) con.close();
            } catch (Exception ex) {
                // do nothing
            }
            throw new PoolableInvalidException(e);
        }
    }

    /**
     * Maps the isolation constant to a label; any driver-specific value gets the default label.
     */
    private void logTransactionSettings(Connection con) throws SQLException {
        // logging transaction isolation value
        int isolation = con.getTransactionIsolation();
        String isoStr = "";
        switch (isolation) {
            case Connection.TRANSACTION_NONE:
                isoStr = "None";
                break;
            case Connection.TRANSACTION_READ_UNCOMMITTED:
                isoStr = "READ_UNCOMMITED";
                break;
            case Connection.TRANSACTION_READ_COMMITTED:
                isoStr = "READ_COMMITED";
                break;
            case Connection.TRANSACTION_REPEATABLE_READ:
                isoStr = "REPEATABLE_READ";
                break;
            case Connection.TRANSACTION_SERIALIZABLE:
                isoStr = "SERIALIZABLE";
                break;
            default:
                isoStr = "Unable to determine";
                break;
        }
        log.info("Transaction isolation setting on connection :" + isoStr);
        log.info("Transaction auto commit setting on connection : " + con.getAutoCommit());

    }

    /**
     * Builds a single info line from all keys, including defaults reached through propertyNames,
     * and leaves out the user and password keys.
     */
    private static void logConnectionProperties(Properties props){
        StringBuilder buf = new StringBuilder();
        buf.append("Connection Properties={");
        Enumeration keys = props.propertyNames();
        while(keys.hasMoreElements()){
            String key = (String)keys.nextElement();
            // omit the printing of user password
            if ("password".equals(key) || "user".equals(key)){
                continue;
            }
            buf.append(key).append("=").append(props.getProperty(key));
            if (keys.hasMoreElements()){
                buf.append(",");
            }
        }
        buf.append("}");
        log.info(buf.toString());
    }

    private boolean containKerberosPrincipal(Subject subject) {
        if (subject == null) {
            return false;
        }

        Set<Principal> principals = subject.getPrincipals();
        for (Principal principal: principals) {
            if (principal instanceof KerberosPrincipal) {
                if (log.isDebug()) {
                    log.debug("Found Kerberos Principal " + principal);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Picks the initiator. Any driver whose class name starts with com.informix gets the
     * synchronized initiator whatever the authentication. With authentication KERBEROS (in any
     * case), four driver prefixes get their Kerberos initiator. Every other case, including
     * Kerberos on any other driver, falls through to the generic initiator.
     */
    static class ConnectionInitiatorSP implements GeneralServices.ServiceProvider<JdbcConnectionInitiator> {
        @Override
        public JdbcConnectionInitiator getInstance(Object... argv) throws Exception {
            Driver driver = (Driver) argv[0];
            String url = (String) argv[1];
            Properties dsProps = (Properties) argv[2];
            Properties driverProps = (Properties) argv[3];
            // May be null; the Kerberos initiators resolve it later.
            Subject subject = (Subject) argv[4];
            String driverName = driver.getClass().getName();

            if (driverName.startsWith("com.informix")){
                // Informix connections are created while holding the driver lock.
                return new SynchronizedJdbcConnectionInitiator(driver, url, dsProps, driverProps);
            } else if ("KERBEROS".equalsIgnoreCase(dsProps.getProperty("authentication"))) {
                if (driverName.startsWith("oracle.jdbc")) {
                    return new OracleKerberosJdbcConnectionInitiator(driver, url, dsProps, driverProps, subject);
                } else if (driverName.startsWith("com.sybase")) {
                    return new SybaseKerberosJdbcConnectionInitiator(driver, url, dsProps, driverProps, subject);
                } else if (driverName.startsWith("com.ibm.db2")) {
                    return new Db2KerberosJdbcConnectionInitiator(driver, url, dsProps, driverProps, subject);
                } else if (driverName.startsWith("com.microsoft.sqlserver")) {
                    return new SqlServerKerberosJdbcConnectionInitiator(driver, url, dsProps, driverProps, subject);
                }
            }
            // Properties are logged only on the generic path, and only if debug was on at class
            // load.
            if (isDebugEnabled){
                logConnectionProperties(driverProps);
            }
            return new GenericJdbcConnectionInitiator(driver, url, dsProps, driverProps);
        }
    }

}
