/*
 * Connects through the DB2 driver with Kerberos. When the JDK's Krb5LoginModule can be loaded, it
 * points the JAAS login configuration at a class in this package. It then either delegates a
 * caller's GSS credential (pass-through) or leaves user and password in the driver properties
 * unless both data-source values are blank. Finally it connects inside Subject.doAs with this
 * object as the action. Unlike the other Kerberos initiators, it never calls performKerberosLogin.
 */
package com.telrator.common.pool.jdbc;

import com.telrator.common.StringUtil;
import com.telrator.common.logging.Logger;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionTlv;

import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSCredential;

/**
 * Initiates Kerberos-authenticated connections through the DB2 driver.
 */
public class Db2KerberosJdbcConnectionInitiator extends AbstractJdbcConnectionInitiator implements PrivilegedExceptionAction<Connection> {

    private static final Logger logger = Logger.getLogger(Db2KerberosJdbcConnectionInitiator.class.getName());;

    public Db2KerberosJdbcConnectionInitiator(Driver driver, String url, Properties dsProps, Properties properties, Subject subject) {
        super(driver, url, dsProps, properties, subject);
    }

    @Override
    public Connection initiateConnection() throws Exception {
    	// Install the JAAS configuration when the Krb5LoginModule is available.
		try {
			// Loading the class only checks that it exists; if it is absent, the login
			// configuration is left unchanged and only a message is logged.
			Class.forName("com.sun.security.auth.module.Krb5LoginModule");
			// This is a JVM-wide security property, so it affects every later JAAS login in the
			// process, not just this connection.
			Security.setProperty("login.configuration.provider", "com.telrator.common.pool.jdbc.CisJaasConfiguration");
		} catch (Exception e) {
			logger.info("com.sun.security.auth.module.Krb5LoginModule is not existed, please use -Djava.security.auth.login.config to define JAAS login class for DB2 JDBC Driver.");
		}
	
        // Read from the data-source properties only to decide whether blank credentials are
        // stripped; if just one of the two is blank, both stay.
        String user = dsProperties.getProperty("user");
        String password = dsProperties.getProperty("password");
        
        // server based third party (pass through based)
        String isPassThrough =  properties.getProperty("isPassThrough");
        boolean ispt = isPassThrough != null ? Boolean.parseBoolean(isPassThrough) : false;

        if (ispt) {
            // Verify credential information in subject
            properties.remove("user");
            properties.remove("password");

            // A given subject takes priority; otherwise the Subject of the current thread's
            // session is used.
            if (subject == null) {
                Session session = SessionTlv.getSessionInThread();
                if (session != null) {
                    this.subject = session.getSubject();
                }
            }
            if (subject == null) {
                throw new Exception("No client credential can be delegated");
            }
            // Delegation needs at least one GSSCredential among the Subject's private credentials;
            // an empty set fails.
            Set<GSSCredential> credentials = subject.getPrivateCredentials(GSSCredential.class);
            if (credentials == null ||credentials.size()==0) {
                throw new Exception("The client credential cannot be delegated");
            }
            // Each credential overwrites the same key, so with several credentials the driver gets
            // whichever one the set yields last.
            for (GSSCredential credential : credentials) {
                properties.put("gssCredential", credential);
            }
        } else if (StringUtil.isBlank(user) && StringUtil.isBlank(password)) {
            // blank credentials are not passed to the driver
            properties.remove("user");
            properties.remove("password");
        }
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
        // Added on every call; if spn is absent, properties.get returns null and Hashtable.put
        // throws a NullPointerException before any connect.
        properties.put("securityMechanism", "11");
        properties.put("kerberosServerPrincipal", properties.get("spn"));

        logger.debug("Creating a connection with kerberos credentials..");
        try {
            // Uses the url key of the data-source properties, not the url field; a failure is
            // logged at warn and rethrown unchanged.
            conn = driver.connect(dsProperties.getProperty("url"), properties);
        } catch(Exception ex) {
            logger.warn("Received an exception while creating a connection with kerberos credentials. ", ex);
            throw ex;
        }
        return conn;
    }
}
